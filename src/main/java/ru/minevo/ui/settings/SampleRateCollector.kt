/*
 * Copies each emitted integer into fixedSampleRate of the view model's state without validating
 * it.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SampleRateCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._state.update { it.copy(fixedSampleRate = value) }
    }
}
