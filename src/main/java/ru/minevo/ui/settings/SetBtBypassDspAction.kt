/*
 * Forwards the Boolean it is invoked with, unchanged, to SettingsViewModel.setBtBypassDsp.
 */
package ru.minevo.ui.settings

internal class SetBtBypassDspAction(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setBtBypassDsp(enabled)
}
