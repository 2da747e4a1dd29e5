/*
 * Copies each emitted string into languageCode of the view model's state, leaving every other
 * field unchanged.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CodeCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(languageCode = value) }
    }
}
