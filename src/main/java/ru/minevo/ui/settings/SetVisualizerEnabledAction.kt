/*
 * Forwards the Boolean it is invoked with, unchanged, to SettingsViewModel.setVisualizerEnabled.
 */
package ru.minevo.ui.settings

internal class SetVisualizerEnabledAction(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setVisualizerEnabled(enabled)
}
