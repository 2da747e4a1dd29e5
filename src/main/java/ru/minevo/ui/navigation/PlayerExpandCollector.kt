/*
 * Watches a flow of playback states and opens the player panel when playback starts. The previous
 * playing flag is kept in a shared reference between emissions.
 */
package ru.minevo.ui.navigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ru.minevo.core.model.PlaybackState

/**
 * Forces [playerExpanded] to true the moment [PlaybackState.isPlaying] flips
 * from false to true.
 */
private class PlayerExpandCollector(
    private val wasPlaying: Ref.ObjectRef<Boolean?>,
    private val playerExpanded: MutableState<Boolean>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        val prev = wasPlaying.element
        wasPlaying.element = value.isPlaying
        // A null previous value means this is the first emission, so the panel stays as is when
        // playback was already running.
        if (prev != null && !prev && value.isPlaying) playerExpanded.value = true
    }
}
