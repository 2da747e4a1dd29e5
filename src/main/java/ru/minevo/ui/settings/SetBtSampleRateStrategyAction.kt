/*
 * Function value that forwards the chosen BluetoothSampleRateStrategy to
 * SettingsViewModel.setBtSampleRateStrategy, holding no state beyond the view model reference.
 */
package ru.minevo.ui.settings

import ru.minevo.core.model.BluetoothSampleRateStrategy

internal class SetBtSampleRateStrategyAction(
    private val viewModel: SettingsViewModel,
) : (BluetoothSampleRateStrategy) -> Unit {
    override fun invoke(strategy: BluetoothSampleRateStrategy) =
        viewModel.setBtSampleRateStrategy(strategy)
}
