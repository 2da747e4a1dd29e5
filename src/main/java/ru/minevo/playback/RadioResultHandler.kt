/*
 * Handles the result of opening a radio source. On failure it clears the opening and buffering
 * flags and stops. On success it copies the engine's audio format into state, keeps buffering on,
 * requests audio focus and hands startup to RadioStartTransition.
 */
package ru.minevo.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.AudioInfo

internal class RadioResultHandler(
    private val ok: Boolean,
    private val adapter: EnginePlayerAdapter,
) {
    suspend fun run(scope: CoroutineScope) {
        // The early return means a failed open never requests focus or starts a transition.
        if (!ok) {
            adapter.isSourceOpening = false
            adapter._state.update { it.copy(isBuffering = false) }
            return
        }

        val info = adapter.engine.getAudioInfo()
        val audioInfo =
            AudioInfo(
                sampleRate = info.sampleRate,
                bitDepth = info.bitDepth,
                channels = info.channels,
                isFloat = info.isFloat,
                dsdRate = info.dsdRate,
                outputSampleRate = info.outputSampleRate,
            )

        // Buffering stays true until RadioStartTransition has started playback.
        adapter._state.update {
            it.copy(
                isBuffering = true,
                audioInfo = audioInfo,
                usbVolumeHardware = adapter.engine.getUsbVolumeHardware(),
            )
        }

        // Focus is requested before the transition is handed over, so the request comes first and
        // lease.play() follows.
        adapter.requestAudioFocus()
        adapter.transition(
            "radio_start",
            RadioStartTransition(adapter, audioInfo),
        )
    }
}
