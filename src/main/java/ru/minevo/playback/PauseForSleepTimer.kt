package ru.minevo.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.minevo.audioengine.AudioEngine

/** Pauses local playback after the sleep timer and releases output when keep-alive is disabled. */
internal suspend fun EnginePlayerAdapter.pauseForSleepTimer(lease: AudioEngine.TransitionLease) {
    lease.pause()
    _state.update { it.copy(isPlaying = false) }
    // The save is not awaited, so releasing output and focus below does not wait for it. Release
    // happens only when keep-alive is off.
    scope.launch(Dispatchers.IO) { savePlaybackSessionAfterPause() }
    if (!keepAliveEnabled) {
        releaseOutputSafely(lease, "sleep_timer")
        abandonAudioFocus()
    }
}
