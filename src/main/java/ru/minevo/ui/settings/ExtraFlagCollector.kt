/*
 * Sets sendExtraDsdFlag in the view model's state to each emitted Boolean, so the latest emission
 * always wins.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ExtraFlagCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(sendExtraDsdFlag = value) }
    }
}
