/*
 * Sets only the buffering flag in the adapter's shared state to false and copies every other field
 * unchanged.
 */
package ru.minevo.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class PlaybackStateResetBody(
    private val adapter: ru.minevo.playback.EnginePlayerAdapter,
) {
    suspend fun run(scope: CoroutineScope) {
        adapter._state.update { it.copy(isBuffering = false) }
    }
}
