package ru.minevo.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine

internal suspend fun EnginePlayerAdapter.focusLossRelease(lease: AudioEngine.TransitionLease) {
    lease.pause()
    stopPositionTicker()
    _state.update { it.copy(isPlaying = false) }
    // Fire-and-forget on IO, so focusLossEffects never delays releasing the output below.
    scope.launch(Dispatchers.IO) {
        focusLossEffects()
    }
    releaseOutputSafely(lease, "audiofocus_loss")
}
