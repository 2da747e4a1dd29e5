/*
 * Opens a loaded track's metadata into player state and decides whether playback starts. Stale or
 * failed loads exit early. Otherwise the code positions ISO or CUE sources, reads duration,
 * format, tags and artwork from the engine, and builds an updated track, sometimes writing it back
 * into the queue. It then publishes state once, and either seeks and ends session restore or hands
 * off to playback.
 */
package ru.minevo.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioInfo
import ru.minevo.core.model.Track

/**
 * Main body of the track load sequence, run while the [AudioEngine.TransitionLease] is held.
 *
 * Always calls [EnginePlayerAdapter.finishSourceOpening] for [currentGen] on exit.
 */
internal suspend fun EnginePlayerAdapter.loadTrackSequenceBlock(
    currentGen: Int,
    ok: Boolean,
    autoPlay: Boolean,
    track: Track,
    lease: AudioEngine.TransitionLease,
    seekPositionMs: Long,
    focusAtLoad: Int,
    backendReady: Boolean,
) {
    try {
        // A newer load has changed loadGeneration, so this result is dropped; the finally block
        // still runs.
        if (currentGen != loadGeneration) return
        if (!ok) {
            _state.update { it.copy(isPlaying = false, audioInfo = null) }
            // Without autoPlay, a failed load still ends the session restore.
            if (!autoPlay) finishSessionRestore()
            return
        }
        val isISO = track.format == AudioFormat.DSD && !track.isCueTrack
        if (isISO) {
            // The sub-track number of an ISO image follows the last '#' of its source path.
            val trackNum = track.sourcePath?.substringAfterLast("#")?.toIntOrNull()
            // Track 1 stays as opened, and a non-numeric suffix gives null, so nothing is
            // selected; for example "disc.iso#3" selects track 3.
            if (trackNum != null && trackNum > 1) {
                android.util.Log.i("EnginePlayer", "ISO first open: selecting track $trackNum")
                withContext(Dispatchers.IO) { selectIsoStartTrack(trackNum) }
            }
        }

        if (track.isCueTrack && track.cueOffsetMs > 0L) {
            android.util.Log.i("EnginePlayer", "CUE first open: seeking to cueOffset=${track.cueOffsetMs}ms file=${track.cueFilePath}")
            lease.seekToMs(track.cueOffsetMs)
        }
        val duration = resolveDuration(track, engine.getDurationMs())
        val e = engine.getAudioInfo()
        val info = AudioInfo(
            sampleRate = e.sampleRate,
            bitDepth = e.bitDepth,
            channels = e.channels,
            isFloat = e.isFloat,
            dsdRate = e.dsdRate,
            outputSampleRate = e.outputSampleRate,
        )
        val tags = engine.getTags()

        // Prefers the queue entry at index and falls back to the loaded track when index is out of
        // range.
        val baseTrack = queue.getOrNull(index) ?: track

        val isDsdTrack = track.format == AudioFormat.DSD

        // DSD artwork comes from the engine only; other formats try the track, the cache, the engine, then embedded art.
        val artworkBitmap = if (isDsdTrack) {
            readArtworkFromEngine(track)
        } else {
            val enginePath = track.sourcePath ?: track.uri.toString()
            val cachedArt = artworkCache.getArtworkUriResult(enginePath)
            when {
                baseTrack.artworkUri != null -> baseTrack.artworkUri
                cachedArt is ArtworkLruCache.Result.Present -> cachedArt.uri
                else -> readArtworkFromEngine(track)
                    ?: readEmbeddedArtworkFromTrack(track)
            }
        }
        // If every artwork read returns null, the base track's artwork is kept.
        val resolvedArtwork = artworkBitmap ?: baseTrack.artworkUri

        val updated = if (tags != null) {
            // Tags are read by position as title, artist and album; a missing or blank value keeps
            // the base track's field.
            val title = tags.getOrNull(0) ?: ""
            val artist = tags.getOrNull(1) ?: ""
            val album = tags.getOrNull(2) ?: ""
            val tagsChanged = title.isNotBlank() || artist.isNotBlank()
            // The queue is rewritten only when title or artist is non-blank or the artwork
            // differs; an album tag alone does not count, so that branch updates only the
            // duration.
            if (tagsChanged || resolvedArtwork != baseTrack.artworkUri) {
                val newTrack = baseTrack.copy(
                    title = title.ifBlank { baseTrack.title },
                    artist = artist.ifBlank { baseTrack.artist },
                    album = album.ifBlank { baseTrack.album },
                    durationMs = duration,
                    artworkUri = resolvedArtwork,
                )
                val updatedQueue = queue.toMutableList()
                // An out-of-range index leaves the entries unchanged, though queue is still
                // reassigned.
                if (index in updatedQueue.indices) updatedQueue[index] = newTrack
                queue = updatedQueue
                newTrack
            } else {
                baseTrack.copy(durationMs = duration)
            }
        } else {
            baseTrack.copy(
                durationMs = duration,
                artworkUri = resolvedArtwork,
            )
        }

        expandIsoTracks(updated)
        cacheDiscMetadata(updated)

        // The restore position is clamped to [0, max(duration, 1)]; for example, 500000 with a
        // duration of 300000 becomes 300000.
        val initialPositionMs = if (autoPlay) 0L else seekPositionMs.coerceIn(0L, duration.coerceAtLeast(1L))
        // pendingPlayRequest is consumed here; play only if one was pending and focusLossSeq has
        // not changed since the load began.
        val shouldStartPlayback = if (!autoPlay) {
            val wasPlayIntent = pendingPlayRequest
            pendingPlayRequest = false
            wasPlayIntent && focusLossSeq == focusAtLoad
        } else {
            focusLossSeq == focusAtLoad
        }
        _state.update {
            it.copy(
                isPlaying = shouldStartPlayback && backendReady,
                currentTrack = updated,
                positionMs = initialPositionMs,
                durationMs = duration,
                queue = queue,
                audioInfo = info,
                usbVolumeHardware = engine.getUsbVolumeHardware(),
            )
        }
        if (!shouldStartPlayback && initialPositionMs > 0L) {
            // CUE positions are track-relative, so the file seek adds the offset: 60000 + 15000 =
            // 75000.
            val absoluteMs = if (track.isCueTrack) track.cueOffsetMs + initialPositionMs else initialPositionMs
            lease.seekToMs(absoluteMs)
        }
        // Matches the isPlaying value published above; without a ready backend, the session
        // restore ends instead.
        if (shouldStartPlayback && backendReady) {
            startPlaybackForCurrentTrack(lease, track, updated.title, updated.artist, updated.album, updated.artworkUri, true, info.qualityLabel)
        } else {
            finishSessionRestore()
        }
    } finally {
        // Runs on every exit, including the stale and failed returns.
        finishSourceOpening(currentGen)
    }
}
