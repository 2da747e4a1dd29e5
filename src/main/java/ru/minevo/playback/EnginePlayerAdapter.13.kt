package ru.minevo.playback

import android.net.Uri
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.core.repository.CastingRepository
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    internal val castingRepository: CastingRepository
) : PlaybackController {

    internal val _state = MutableStateFlow(PlaybackState())

    internal var queue: List<Track> = emptyList()
    internal var index: Int = 0

    @Volatile private var pausedByFocusLoss: Boolean = false

    @Volatile internal var focusLossSeq: Int = 0

    private var freshQueue: Boolean = false

    /** Set when loadCurrentAndPlay() starts opening a new source. */
    @Volatile
    internal var isSourceOpening: Boolean = false

    /** Monotonically increasing counter on every loadCurrentAndPlay() call (stale guard). */
    @Volatile
    internal var loadGeneration: Int = 0

    /** Pending play request flag; cleared on every explicit track load. */
    @Volatile
    internal var pendingPlayRequest: Boolean = false

    /** Snapshot of the currently playing track's ISO source key. */
    internal var currentIsoSourceKey: String? = null

    @Volatile
    private var lastCastingPushMs = 0L

    /** Reset on every new source load. */
    @Volatile
    private var deferredCompletionDuringOpen: Boolean = false

    /** Casting: sends a new file to the Cast device.
     *
     * autoPlay=false: loads the file without starting playback.
     */
    internal suspend fun pushToCastDevice(
        track: Track,
        title: String?,
        artist: String?,
        album: String?,
        artworkUri: Uri?,
        autoPlay: Boolean = true
    ): Boolean {
        // Falls back to the title when the URI has no path segment; both may be null, and the
        // result is passed on as filePath.
        val mime = track.uri.lastPathSegment ?: title
        Log.i("EnginePlayer", "casting: setProxyFile uri=${track.uri}")
        val ok = try {
            // With a cue offset the file is loaded paused and started after the seek below.
            castingRepository.setProxyFile(
                uri = track.uri,
                title = title,
                artist = artist,
                album = album,
                artworkUri = artworkUri,
                filePath = mime,
                sourceId = track.sourceId,
                autoPlay = autoPlay && track.cueOffsetMs <= 0L,
                cueFilePath = track.cueFilePath ?: track.sourcePath
            )
        } catch (t: Throwable) {
            Log.e("EnginePlayer", "casting: setProxyFile error: ${t.message}", t)
            // Any throwable from setProxyFile counts as a failed push, so the caller gets false
            // instead of an exception.
            false
        }
        if (!ok) {
            Log.w("EnginePlayer", "casting: push failed — device not started")
            return false
        }
        // The timestamp is recorded only after a successful push.
        lastCastingPushMs = System.currentTimeMillis()
        // Cue tracks were loaded paused, so the seek lands before play() starts them. Seek and
        // play failures are ignored and the push still returns true.
        if (track.cueOffsetMs > 0L) {
            runCatching { castingRepository.seek(track.cueOffsetMs) }
        }
        if (autoPlay) {
            runCatching { castingRepository.play() }
        }
        return true
    }

    /** Loads the current queue item; seekPositionMs and autoPlay are passed on to the load sequence. */
    private fun loadCurrentAndPlay(seekPositionMs: Long = 0L, autoPlay: Boolean = true) {
        stopRadio() // radio stops when user picks any track
        pendingPlayRequest = false  // explicit track load — clear pendingPlayRequest
        // The generation is bumped before the empty-queue check, so even a call with no track
        // makes older loads stale.
        val gen = ++loadGeneration  // new loadCurrentAndPlay — new generation, older loads will see a stale gen
        // An out-of-range index returns here with radio already stopped and the state left
        // unchanged.
        val startTrack = queue.getOrNull(index) ?: return
        // Clear the pause intent left by an earlier focus loss
        pausedByFocusLoss = false

        // Passed as focusAtLoad so the load can compare it with focus losses that happen after it
        // started.
        val focusLossSeqSnapshot = focusLossSeq  // snapshot before the load is launched
        isSourceOpening = true
        deferredCompletionDuringOpen = false  // reset on new source

        // Consume the fresh-queue flag; a fresh queue never counts as the same ISO source.
        val wasFresh = freshQueue
        freshQueue = false

        // A null ISO key or a fresh queue always gives false.
        val isSameTrackIso = !wasFresh && (startTrack.let { trackIsoKey(it) }?.let { it == currentIsoSourceKey } ?: false)

        // Whether the next track continues in the same cue source file.
        val isCueSameFileTransition = isCueSameFileTransition(startTrack)

        // A pending gapless preload is cancelled only when switching within the same ISO source.
        if (isSameTrackIso) cancelPendingGaplessPreload()

        // With autoPlay the shown position is 0; otherwise the seek target is clamped at 0, so
        // -500 shows as 0.
        _state.update { it.copy(isPlaying = false, currentTrack = startTrack,
            positionMs = if (autoPlay) 0L else seekPositionMs.coerceAtLeast(0L), queue = queue, queueIndex = index,
            error = null) }

        transition("load_track") {
            withContext(Dispatchers.IO) {
                this@transition.loadTrackSequence(
                    track = startTrack,
                    currentGen = gen,
                    isIsoSwitch = isSameTrackIso,
                    isCueSameFile = isCueSameFileTransition,
                    seekPositionMs = seekPositionMs,
                    autoPlay = autoPlay,
                    focusAtLoad = focusLossSeqSnapshot
                )
            }
        }
    }

    /** Runs the load of [track] in its own coroutine scope under the given transition lease. */
    internal suspend fun AudioEngine.TransitionLease.loadTrackSequence(
        track: Track,
        currentGen: Int,
        isIsoSwitch: Boolean,
        isCueSameFile: Boolean,
        seekPositionMs: Long,
        autoPlay: Boolean,
        focusAtLoad: Int
    ) {
        coroutineScope {
        }
    }

}
