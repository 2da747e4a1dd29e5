package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.BluetoothSampleRateStrategy

internal class StrategyCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<BluetoothSampleRateStrategy> {
    override suspend fun emit(value: BluetoothSampleRateStrategy) {
        // The strategy enum is stored whole; its state field is named btSampleRateStrategy.
        viewModel._state.update { it.copy(btSampleRateStrategy = value) }
    }
}
