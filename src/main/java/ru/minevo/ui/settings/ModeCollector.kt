package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ModeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Touches only sampleRateMode, so writes to other state fields are kept.
        viewModel._state.update { it.copy(sampleRateMode = value) }
    }
}
