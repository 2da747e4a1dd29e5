/*
 * Function value that passes the selected GaplessTransitionMode unchanged to
 * SettingsViewModel.setGaplessTransitionMode, keeping only the view model reference.
 */
package ru.minevo.ui.settings

import ru.minevo.core.model.GaplessTransitionMode

internal class SetGaplessTransitionModeAction(
    private val viewModel: SettingsViewModel,
) : (GaplessTransitionMode) -> Unit {
    override fun invoke(mode: GaplessTransitionMode) = viewModel.setGaplessTransitionMode(mode)
}
