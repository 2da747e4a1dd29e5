/*
 * Exposes SettingsViewModel.exportDiagnostics as a parameterless function value; invoking it only
 * forwards the call.
 */
package ru.minevo.ui.settings

internal class ExportDiagnosticsAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.exportDiagnostics()
}
