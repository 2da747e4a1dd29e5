/*
 * Applies each emitted scheme id in two places: first to colorSchemeId in the view model's state,
 * then to ThemeState through setSchemeId.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.ui.theme.ThemeState

internal class SchemeIdCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(colorSchemeId = value) }
        ThemeState.setSchemeId(value)
    }
}
