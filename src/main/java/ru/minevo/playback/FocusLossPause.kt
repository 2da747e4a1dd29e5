/*
 * Pauses playback through the lease and clears isPlaying, without saving the session or releasing
 * output.
 */
package ru.minevo.playback

import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine

internal suspend fun EnginePlayerAdapter.focusLossPause(lease: AudioEngine.TransitionLease) {
    lease.pause()
    stopPositionTicker()
    _state.update { it.copy(isPlaying = false) }
}
