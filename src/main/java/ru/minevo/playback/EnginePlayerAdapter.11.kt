package ru.minevo.playback

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.minevo.R
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    @ApplicationContext private val appContext: Context,
) : PlaybackController {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    // Full track list
    private var queue: List<Track> = emptyList()
    private var index: Int = 0

    // ISO auto-expand state. currentIsoSourceKey identifies the ISO whose multiple tracks were inserted into queue (format: "sourceId|basePath").
    private var currentIsoSourceKey: String? = null

    /**
     * Returns a key that uniquely identifies a multi-track DSD ISO source associated with this track, or null if the track is not from an ISO image.
     * ISO virtual tracks have sourcePath of the form "basePath#N" where N is the 1-based track index; the basePath is the same for all tracks in a single ISO file.
     */
    private fun trackIsoKey(track: Track): String? {
        if (track.format != AudioFormat.DSD) return null
        val srcId = track.sourceId ?: return null
        val sp = track.sourcePath ?: return null
        // ISO tracks are labelled with "#" in the path; strip the number to get the file path
        val basePath = sp.substringBeforeLast('#', missingDelimiterValue = sp)
        return "$srcId|$basePath"
    }

    /**
     * Returns true when [nextTrack] is a CUE virtual track that lives in the same audio file as the current track but belongs to a different position (i.e. user clicked a different CUE line).
     */
    private fun isCueSameFileTransition(nextTrack: Track): Boolean {
        if (!nextTrack.isCueTrack) return false
        val current = _state.value.currentTrack ?: return false
        // The same CUE entry again is not a transition.
        if (current.matchesTrack(nextTrack)) return false // same track
        val currentParent = physicalSourcePath(current) ?: return false
        val nextParent    = physicalSourcePath(nextTrack) ?: return false
        return currentParent == nextParent
    }

    /**
     * Returns the actual audio file path for a track: cueFilePath when set, otherwise sourcePath.
     */
    private fun physicalSourcePath(track: Track): String? =
        track.cueFilePath ?: track.sourcePath

    /**
     * Resolve the correct duration for a track / engine combination.
     * - CUE track: trust the track's durationMs when positive; otherwise
     *   fall back on engineDurationMs minus cueOffsetMs; else 0.
     * - Generic case: prefer the engine's value when positive; otherwise
     *   fall back to the track's durationMs.
     */
    fun resolveDuration(track: Track?, engineDurationMs: Long): Long = when {
        // Without a track there is nothing to prefer over the engine's value.
        track == null -> engineDurationMs
        track.isCueTrack -> {
            when {
                track.durationMs > 0L -> track.durationMs
                // An engine length of 600000 with a 240000 offset gives 360000; a result below
                // zero becomes 0.
                engineDurationMs > 0L -> (engineDurationMs - track.cueOffsetMs).coerceAtLeast(0L)
                else -> 0L
            }
        }
        else -> engineDurationMs.takeIf { it > 0L } ?: track.durationMs
    }

    /**
     * On the first play of a multi-track DSD ISO, the queue contains a single entry for the whole ISO file. This function
     * replaces that single entry with one Track per disc track.
     *
     * Algorithm:
     *  1. Read the track layout from the ISO's TOC.
     *  2. If the TOC is unavailable, fall back on sub-song iteration:
     *     iterate indices startIndex+1..N, record duration + tags, then
     *     restore the original sub-song index.
     *  3. Replace the queue entries for this ISO key with the new per-track
     *     entries and position the player at the first inserted entry.
     */
    suspend fun expandIsoTracks(baseTrack: Track) {
        val trackCount = engine.getTrackCount()
        // A single-track source needs no expansion.
        if (trackCount <= 1) return

        val isoKey = trackIsoKey(baseTrack) ?: return
        // Set before the sourcePath check below, so it holds the key even when that check returns
        // early.
        currentIsoSourceKey = isoKey

        // Parse the originally requested sub-song index from sourcePath.
        val sourcePath = baseTrack.sourcePath ?: return
        // Only the last '#' is stripped; a path without one is used whole, the same as in
        // trackIsoKey.
        val basePath = sourcePath.substringBeforeLast('#', missingDelimiterValue = sourcePath)
        // A missing or non-numeric "#" suffix gives 1, and an out-of-range number is clamped: "#9"
        // on a 5-track disc becomes 5.
        val startIndex = sourcePath.substringAfterLast('#').toIntOrNull()?.coerceIn(1, trackCount) ?: 1

        val newTracks = withContext(Dispatchers.IO) {
            // The TOC-derived layout is preferred over sub-song iteration.
            val tocResult = readIsoTracksFromToc(baseTrack, basePath, trackCount, startIndex)
            if (tocResult != null) {
                tocResult
            } else {
            // ── Fallback: sub-song iteration ──
            val tracks = mutableListOf<Track>()

            // Keep the track we already have as the first entry.
            tracks += baseTrack.copy(sourcePath = "$basePath#$startIndex")

            // Only tracks after startIndex are added, so earlier disc tracks are left out; if
            // startIndex equals trackCount the range is empty and only the base entry remains.
            for (i in (startIndex + 1)..trackCount) {
                // An index the engine refuses is skipped, so the result can have gaps in its
                // numbering.
                if (!engine.selectTrack(i)) continue
                val tags = engine.getTags()
                val dur  = engine.getDurationMs().takeIf { it > 0L } ?: 0L
                tracks += baseTrack.copy(
                    title      = tags?.getOrNull(0)?.takeIf { it.isNotBlank() } ?: appContext.getString(R.string.app_iso_track_title_fallback, i),
                    artist     = tags?.getOrNull(1)?.takeIf { it.isNotBlank() } ?: baseTrack.artist,
                    album      = tags?.getOrNull(2)?.takeIf { it.isNotBlank() } ?: baseTrack.album,
                    durationMs = dur,
                    sourcePath = "$basePath#$i",
                )
            }

            // Restore the originally selected sub-song so the engine remains in a consistent state.
            engine.selectTrack(startIndex)
            tracks
            }
        }

        // Rebuild the queue: replace the single ISO entry with the expanded list.
        val oldIndex    = index
        // Drops every entry with this ISO key, not only the one at the current index.
        val withoutIso  = queue.filter { trackIsoKey(it) != isoKey }
        // Position among all non-ISO tracks that come before the current one.
        val insertAt    = queue.take(oldIndex).count { trackIsoKey(it) != isoKey }
        queue = withoutIso.take(insertAt) + newTracks + withoutIso.drop(insertAt)
        // Points at the first inserted entry, which is the startIndex track.
        index = insertAt

        // Runs back on the Main dispatcher after the IO block, so queue, index and state change on
        // one thread.
        _state.update { it.copy(queue = queue, currentIndex = index) }
        Log.i("EnginePlayer",
            "expandIsoTracks: ${newTracks.size} tracks inserted (start=$startIndex, total queue=${queue.size})")
    }

}
