/*
 * Stores each emitted UsbDacVolumeRange whole in the view model's state; its bounds are neither
 * checked nor changed here.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.UsbDacVolumeRange

internal class RangeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<UsbDacVolumeRange> {
    override suspend fun emit(value: UsbDacVolumeRange) {
        viewModel._state.update { it.copy(usbDacVolumeRange = value) }
    }
}
