/*
 * Maps each playback state to a player panel snapshot and passes it downstream. This way only the
 * four panel fields travel on through a flow typed as Any?.
 */
package ru.minevo.ui.navigation

import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.PlaybackState

private class SnapshotCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<PlaybackState> {
    override suspend fun emit(s: PlaybackState) = downstream.emit(
        PlayerPanelSnapshot(
            isPlaying    = s.isPlaying,
            currentTrack = s.currentTrack,
            icyTitle     = s.icyTitle,
            userMessage  = s.userMessage,
        )
    )
}
