package ru.minevo.playback

import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.Track

/**
 * Completes loading a track: enrich metadata from the engine tags, apply autoplay / pending play /
 * focus / DAC gates, update the playback state, then start playback or finish session restore.
 */
internal suspend fun EnginePlayerAdapter.loadTrackSequenceCompletion(
    currentGen: Int,
    ok: Boolean,
    autoPlay: Boolean,
    track: Track,
    seekPositionMs: Long,
    focusAtLoad: Int,
    lease: AudioEngine.TransitionLease
) {
    try {
        // A newer load has changed loadGeneration, so this result is stale and must not touch
        // state; the finally block still runs.
        if (currentGen != loadGeneration) return

        if (ok) {
            val newTags = engine.getTags()
            val newDur = resolveDuration(track, engine.getDurationMs())
            // Missing or blank engine tags keep the track's own title, artist and album.
            val enriched = track.copy(
                title = newTags?.getOrNull(0)?.ifBlank { null } ?: track.title,
                artist = newTags?.getOrNull(1)?.ifBlank { null } ?: track.artist,
                album = newTags?.getOrNull(2)?.ifBlank { null } ?: track.album,
                durationMs = newDur
            )
            if (enriched != track) {
                val list = queue.toMutableList()
                // The queue is replaced with a copy even when index is out of range.
                if (index in list.indices) {
                    list[index] = enriched
                }
                queue = list
            }

            // Autoplay always starts at 0; a negative saved position is clamped, e.g. -500 becomes
            // 0.
            val position = if (autoPlay) 0L else seekPositionMs.coerceAtLeast(0L)
            // Without autoPlay, a pending play request is consumed and decides whether to play
            val shouldPlay = (autoPlay || pendingPlayRequest.also { pendingPlayRequest = false }) &&
                focusLossSeq == focusAtLoad
            // The USB backend is always configured; playback starts only if the DAC is available
            val dacOk = configureUsbBackend(lease) != EnginePlayerAdapter.BackendSetup.DAC_UNAVAILABLE
            _state.update {
                it.copy(
                    isPlaying = shouldPlay && dacOk,
                    currentTrack = enriched,
                    positionMs = position,
                    durationMs = newDur,
                    queue = queue
                )
            }
            // When not playing, the engine is still moved to the saved position.
            if (!(shouldPlay && dacOk) && position > 0L) {
                lease.seekToMs(position)
            }
            if (shouldPlay && dacOk) {
                startPlaybackForCurrentTrack(
                    lease,
                    track,
                    enriched.title,
                    enriched.artist,
                    enriched.album,
                    enriched.artworkUri
                )
            } else {
                finishSessionRestore()
            }
        } else {
            _state.update {
                it.copy(isPlaying = false)
            }
            // A failed load with autoPlay leaves session restore unfinished.
            if (!autoPlay) {
                finishSessionRestore()
            }
        }
    } finally {
        finishSourceOpening(currentGen)
    }
}
