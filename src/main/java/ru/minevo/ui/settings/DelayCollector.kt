/*
 * Stores each emitted integer as usbDacEstablishDelayMs in the view model's state, unchanged and
 * without range checks.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DelayCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._state.update { it.copy(usbDacEstablishDelayMs = value) }
    }
}
