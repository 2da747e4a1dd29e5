/*
 * Keeps only activeDeviceName from each PlaybackState; a null name becomes an empty string, so
 * this collector never writes null there.
 */
package ru.minevo.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.PlaybackState

internal class PlaybackStateCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        viewModel._state.update { it.copy(activeDeviceName = value.activeDeviceName.orEmpty()) }
    }
}
