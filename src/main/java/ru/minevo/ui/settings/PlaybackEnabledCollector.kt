/*
 * Stores each emitted Boolean as playbackEnabled, replacing only that field in the view model's
 * current state.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlaybackEnabledCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(playbackEnabled = value) }
    }
}
