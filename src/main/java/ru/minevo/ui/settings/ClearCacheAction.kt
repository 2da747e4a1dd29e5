/*
 * Exposes SettingsViewModel.clearCache as a parameterless function value for passing as a
 * callback.
 */
package ru.minevo.ui.settings

internal class ClearCacheAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearCache()
}
