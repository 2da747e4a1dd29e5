/*
 * Turns each emitted DAC into a flag: dacConnected becomes true for any non-null value and false
 * for null.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.UsbDac

internal class DacPresentCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<UsbDac?> {
    override suspend fun emit(value: UsbDac?) {
        viewModel._state.update { it.copy(dacConnected = value != null) }
    }
}
