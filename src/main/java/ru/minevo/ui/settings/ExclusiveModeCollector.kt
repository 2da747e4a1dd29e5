/*
 * Mirrors each emitted Boolean into exclusiveMode of the view model's state, replacing whatever
 * value it held before.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ExclusiveModeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(exclusiveMode = value) }
    }
}
