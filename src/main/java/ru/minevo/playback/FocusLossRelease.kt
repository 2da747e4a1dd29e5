package ru.minevo.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine

internal suspend fun EnginePlayerAdapter.focusLossRelease(lease: AudioEngine.TransitionLease) {
    lease.pause()
    stopPositionTicker()
    _state.update { it.copy(isPlaying = false) }
    // Fire-and-forget on IO, so saving the session never delays releasing the output below.
    scope.launch(Dispatchers.IO) {
        focusChangeSaveSession()
    }
    releaseOutputSafely(lease, "audiofocus_loss")
}
