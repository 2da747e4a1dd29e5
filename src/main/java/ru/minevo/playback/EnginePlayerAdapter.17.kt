package ru.minevo.playback

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioInfo
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.playback.source.TrackSource
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    @ApplicationContext private val context: Context,
    val engine: AudioEngine,
    val artworkCache: ArtworkLruCache,
    val scope: CoroutineScope,
) : PlaybackController {

    private val TAG = "EnginePlayer"

    var currentPfd: ParcelFileDescriptor? = null
    /** Write side of the HTTP pipe currently feeding the engine. */
    var currentWritePfd: ParcelFileDescriptor? = null
    /** Source object backing the current track, if any. */
    private var currentSource: TrackSource? = null

    @Volatile var isSourceOpening = false
    /** Queue index of the pre-opened gapless successor; negative when none is pending. */
    @Volatile var gaplessNextIndex = -1
    /** Set when the gapless successor is played from the already-open source. */
    private var gaplessIsoInPlace = false
    var gaplessPfd: ParcelFileDescriptor? = null
    /** SMB range reader preloaded for the gapless successor. */
    var gaplessRangeSource: SmbRangeEngineSource? = null
    /** Preload handle paired with [gaplessRangeSource]. */
    var gaplessRangeHandle: SmbRangeEngineSource.PreloadHandle? = null
    var index = 0
    var queue: List<Track> = emptyList()

    private var lastGaplessTransitionAtMs = 0L
    @Volatile var keepAliveEnabled = false
    val _state: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState())
    private val state: StateFlow<PlaybackState> = _state.asStateFlow()

    // ── Audio focus ─────────────────────────────────────────────────────────────
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var hasAudioFocus = false
    /** When false, audio focus is never requested. */
    @Volatile var autoFocusEnabled = false
    private val focusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> onAudioFocusChange(focusChange) }

    /**
     * Opens an HTTP track through a pipe: a writer coroutine fills the write
     * side while the engine reads from the read side. The previous read-side
     * PFD is closed once the engine has the new one.
     */
    private suspend fun openHttpViaFd(track: Track): Boolean {
        val url = track.uri.toString()
        val pipe = ParcelFileDescriptor.createPipe()
        val readFd = pipe[0]
        val writeFd = pipe[1]

        val previousPfd = currentPfd
        // The writer captures its own writeFd, so replacing the field later
        // does not affect a running writer.
        currentWritePfd = writeFd
        val writerJob = scope.launch(Dispatchers.IO) {
            writeHttpToPipe(url, writeFd)
        }
        val ok = engine.setSourceFd(readFd.fd, 0L, -1L)
        // The old read side is closed only after setSourceFd returns, so the engine is never left
        // without a descriptor while it switches over.
        previousPfd?.let { runCatching { it.close() } }
        // readFd is stored even when setSourceFd fails, so the next open or gapless transition
        // closes it.
        currentPfd = readFd
        Log.d(TAG, "DLNA pipe: setSourceFd ok=$ok fd=${readFd.fd} url=$url")
        if (!ok) {
            // The writer coroutine holds writeFd; cancelling it stops the HTTP copy into a pipe
            // that nothing will read.
            writerJob.cancel()
            return false
        }
        return true
    }

    fun requestAudioFocus(): Boolean {
        if (!autoFocusEnabled) return false
        if (hasAudioFocus) return true
        val result = audioManager.requestAudioFocus(
            focusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN,
        )
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as holding focus.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.d(TAG, "requestAudioFocus: granted=$hasAudioFocus (result=$result)")
        return hasAudioFocus
    }

    fun transition(reason: String, body: suspend AudioEngine.TransitionLease.() -> Unit) {
        engine.transition(reason, body)
    }

    /**
     * Releases the output and closes the USB connection, unless keep-alive is
     * on, a source is being opened, or a gapless successor is pending.
     */
    suspend fun AudioEngine.TransitionLease.releaseOutputSafely(reason: String) {
        if (keepAliveEnabled) return
        // A pending open or gapless successor will need the output right away, so tearing it down
        // here would force the USB link to reopen.
        if (isSourceOpening || gaplessNextIndex >= 0) {
            Log.d(TAG, "releaseOutput skip ($reason): srcOpen=$isSourceOpening gapless=$gaplessNextIndex")
            return
        }
        Log.i(TAG, "releaseOutput: $reason")
        releaseOutput()
        closeUsbConnection()
        rearmWireVerification()
    }

    fun abandonAudioFocus() {
        // Abandoning only when focus is held keeps repeated calls harmless.
        if (!hasAudioFocus) return
        audioManager.abandonAudioFocus(focusChangeListener)
        hasAudioFocus = false
        Log.d(TAG, "abandonAudioFocus")
    }

    // ── Gapless transition ─────────────────────────────────────────────────────

    /**
     * Moves the adapter to the pre-opened gapless successor: updates the state,
     * hands the preloaded descriptor and reader over to the current slot and
     * closes the previous source.
     */
    fun handleGaplessTransition() {
        val next = gaplessNextIndex
        // The queue may have changed since the preload, so a stale index is ignored.
        if (next < 0 || next !in queue.indices) return
        lastGaplessTransitionAtMs = System.currentTimeMillis()
        index = next
        val track = queue[next]
        val duration = resolveDuration(track, engine.durationMs)
        val engineInfo = engine.audioInfo
        val audioInfo = AudioInfo(
            engineInfo.sampleRate,
            engineInfo.bitDepth,
            engineInfo.channels,
            engineInfo.isFloat,
            engineInfo.dsdRate,
            engineInfo.outputSampleRate,
        )
        _state.update {
            it.copy(
                track = track,
                positionMs = 0L,
                durationMs = duration,
                index = index,
                audioInfo = audioInfo,
                usbVolumeHardware = engine.usbVolumeHardware,
            )
        }

        // gaplessPfd is cleared before the old descriptor is closed, so each descriptor has
        // exactly one owner field.
        val transferred = gaplessPfd
        gaplessPfd = null
        currentPfd?.let { runCatching { it.close() } }
        currentPfd = transferred

        val oldSource = currentSource
        val pendSrc = gaplessRangeSource
        val pendHandle = gaplessRangeHandle
        val isoInPlace = gaplessIsoInPlace
        gaplessRangeSource = null
        gaplessRangeHandle = null
        gaplessIsoInPlace = false
        // In place, the successor plays from the already-open source, so currentSource is kept and
        // nothing is closed.
        if (!isoInPlace) {
            if (pendSrc != null && pendHandle != null) {
                pendSrc.takeOver(pendHandle)
                currentSource = pendSrc
                Log.d(TAG, "gapless transition (smb range): adopted preload reader")
            } else {
                currentSource = null
            }
        }
        // The identity check stops the reader just adopted from being closed. Closing runs on the
        // IO dispatcher, off the caller's thread.
        if (!isoInPlace && oldSource != null && oldSource !== currentSource) {
            scope.launch(Dispatchers.IO) {
                runCatching { oldSource.close() }
            }
        }
        // Clearing this lets releaseOutputSafely release the output again.
        gaplessNextIndex = -1
        scheduleSaveSession()
        Log.d(TAG, "gapless transition: \"${track.title}\" (index=$next)")
        scope.launch {
            // Only enrich if the user hasn't moved on in the meantime.
            if (index == next && queue.getOrNull(index)?.id == track.id) {
                enrichCurrentTrackFromEngine()
            }
        }
    }

    /**
     * CUE same-file advance: the next track lives in the same file, so only the
     * queue index and the UI state move to it while the engine keeps playing.
     */
    private fun advanceCueSameFile(nextIdx: Int, nextTrack: Track, rawPos: Long) {
        // The engine position is file-relative. With rawPos 125000 and cueOffsetMs 120000 the
        // track position is 5000 ms; a position before the offset clamps to 0.
        val newPos = (rawPos - nextTrack.cueOffsetMs).coerceAtLeast(0L)
        val newDur = resolveDuration(nextTrack, engine.durationMs)
        index = nextIdx
        // Playback stays in the same file, so any successor preloaded for the previous index is
        // dropped.
        cancelPendingGaplessPreload()

        _state.update {
            it.copy(
                track = nextTrack,
                positionMs = newPos,
                durationMs = newDur,
                index = nextIdx,
                error = null,
            )
        }
        scheduleSaveSession()
        Log.d(TAG, "CUE same-file handoff: \"${nextTrack.title}\" idx=$nextIdx pos=${newPos}ms")
    }

    // ── Internal helpers ───────────────────────────────────────────────────────

    /**
     * Fills in title, artist, album and artwork of the current track from the
     * engine's tags and the artwork sources. Blank tags keep the track's own
     * values.
     */
    private suspend fun enrichCurrentTrackFromEngine() {
        // The index is captured once so every lookup below uses the same slot.
        val idx = index
        val fresh = queue.getOrNull(idx) ?: return
        val tags = engine.tags
        // DSD artwork is always read from the engine, ignoring the cache and the track's own
        // artworkUri.
        val artworkUri: Uri? = if (fresh.format == AudioFormat.DSD) {
            readArtworkFromEngine(fresh)
        } else {
            val cacheKey = fresh.sourcePath ?: fresh.uri.toString()
            val cached = artworkCache.getArtworkUriResult(cacheKey)
            // Order of preference: the track's own artwork, then a cached hit, then the engine,
            // then embedded artwork.
            when {
                fresh.artworkUri != null -> fresh.artworkUri
                cached is ArtworkLruCache.Result.Present -> cached.uri
                else -> readArtworkFromEngine(fresh) ?: readEmbeddedArtworkFromTrack(fresh)
            }
        }
        val effectiveArtwork = artworkUri ?: fresh.artworkUri

        val updated: Track
        if (tags != null) {
            // Tag slots 0, 1 and 2 are used as title, artist and album; missing slots become
            // empty.
            val t = tags.getOrNull(0) ?: ""
            val a = tags.getOrNull(1) ?: ""
            val al = tags.getOrNull(2) ?: ""
            // An album tag alone does not count; only a non-blank title or artist applies the
            // tags.
            val useTags = t.isNotBlank() || a.isNotBlank()
            if (!useTags && effectiveArtwork == fresh.artworkUri) {
                updated = fresh.copy(artworkUri = effectiveArtwork)
            } else {
                updated = fresh.copy(
                    title = t.ifBlank { fresh.title },
                    artist = a.ifBlank { fresh.artist },
                    album = al.ifBlank { fresh.album },
                    artworkUri = effectiveArtwork,
                )
                // The queue is rewritten only if the slot still holds the same track, since it can
                // change while artwork is read.
                if (idx in queue.indices && queue[idx].id == fresh.id) {
                    queue = queue.toMutableList().also { it[idx] = updated }
                }
            }
        } else {
            updated = fresh.copy(artworkUri = effectiveArtwork)
        }

        if (updated != fresh || updated.artworkUri != fresh.artworkUri) {
            _state.update { it.copy(track = updated, queue = queue) }
        }
    }
}
