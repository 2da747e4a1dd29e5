/*
 * Writes each emitted Boolean to gapFreePlayback, copying the rest of the view model's current
 * state as it is.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GapFreeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(gapFreePlayback = value) }
    }
}
