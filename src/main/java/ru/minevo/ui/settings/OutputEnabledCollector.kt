/*
 * Reflects each emitted Boolean in outputEnabled of the view model's state, leaving the other
 * fields untouched.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputEnabledCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(outputEnabled = value) }
    }
}
