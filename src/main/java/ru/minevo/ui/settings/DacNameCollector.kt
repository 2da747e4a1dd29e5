package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.UsbDac

internal class DacNameCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<UsbDac?> {
    override suspend fun emit(value: UsbDac?) {
        // A null DAC sets selectedDacName to null rather than keeping the old name.
        viewModel._state.update { it.copy(selectedDacName = value?.displayName) }
    }
}
