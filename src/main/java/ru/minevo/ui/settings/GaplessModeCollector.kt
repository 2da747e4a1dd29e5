/*
 * Copies each emitted GaplessTransitionMode into the view model's state; the update lambda may
 * rerun on contention, so it only builds a copy.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.GaplessTransitionMode

internal class GaplessModeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<GaplessTransitionMode> {
    override suspend fun emit(value: GaplessTransitionMode) {
        viewModel._state.update { it.copy(gaplessTransitionMode = value) }
    }
}
