/*
 * Runs as the body of the radio-start engine transition. It plays through the lease, then clears
 * the opening flag and starts the playback service.
 */
package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioInfo

internal class RadioStartTransition(
    private val adapter: EnginePlayerAdapter,
    private val audioInfo: AudioInfo,
) : suspend (AudioEngine.TransitionLease) -> Unit {
    override suspend fun invoke(lease: AudioEngine.TransitionLease) {
        lease.play()
        adapter.isSourceOpening = false

        Log.d("EnginePlayer", "radio: playing, info=${audioInfo.qualityLabel}")
        adapter.startPlaybackService()
        // This ends the buffering window that RadioResultHandler opened.
        adapter._state.update { it.copy(isPlaying = true, isBuffering = false) }
        adapter.startPositionTicker()
    }
}
