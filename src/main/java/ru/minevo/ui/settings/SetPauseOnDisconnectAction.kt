/*
 * Forwards the Boolean it is invoked with, unchanged, to SettingsViewModel.setPauseOnDisconnect.
 */
package ru.minevo.ui.settings

internal class SetPauseOnDisconnectAction(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setPauseOnDisconnect(enabled)
}
