package ru.minevo.playback

import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.Track

/**
 * Commits the saved position and duration to the playback state, then starts playback
 * or finishes session restore.
 */
internal suspend fun EnginePlayerAdapter.loadTrackSequenceRestore(
    currentGen: Int,
    autoPlay: Boolean,
    focusAtLoad: Int,
    lease: AudioEngine.TransitionLease,
    track: Track,
    seekPositionMs: Long,
    duration: Long
) {
    try {
        // A newer load has started, so nothing here may change state; finishSourceOpening still
        // runs for this generation.
        if (currentGen != loadGeneration) return

        // Without autoPlay, a pending play request is consumed and decides whether to play
        val shouldPlay = (autoPlay || pendingPlayRequest.also { pendingPlayRequest = false }) &&
            focusLossSeq == focusAtLoad
        // The USB backend is always configured; playback starts only if the DAC is available
        val dacOk = configureUsbBackend(lease) != EnginePlayerAdapter.BackendSetup.DAC_UNAVAILABLE
        // No seek is issued on this path; only the state records the clamped position, e.g. -1
        // becomes 0.
        _state.update {
            it.copy(
                isPlaying = shouldPlay && dacOk,
                positionMs = seekPositionMs.coerceAtLeast(0L),
                durationMs = duration
            )
        }
        // If the play decision or the DAC check fails, session restore is finished instead.
        if (shouldPlay && dacOk) {
            startPlaybackForCurrentTrack(
                lease,
                track,
                track.title,
                track.artist,
                track.album,
                track.artworkUri
            )
        } else {
            finishSessionRestore()
        }
    } finally {
        finishSourceOpening(currentGen)
    }
}
