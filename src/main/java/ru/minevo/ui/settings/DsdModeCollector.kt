/*
 * Copies each emitted DsdMode into the view model's state; update retries the copy if another
 * writer races it.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.DsdMode

internal class DsdModeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<DsdMode> {
    override suspend fun emit(value: DsdMode) {
        viewModel._state.update { it.copy(dsdMode = value) }
    }
}
