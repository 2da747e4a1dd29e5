package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DepthCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Queue depth is stored as emitted, with no validation here.
        viewModel._state.update { it.copy(usbQueueDepth = value) }
    }
}
