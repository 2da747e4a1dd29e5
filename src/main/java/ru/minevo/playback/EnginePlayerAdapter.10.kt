package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.OpenedSource
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
) : PlaybackController {

    /**
     * SupervisorJob keeps one failed preload from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var queue: List<Track> = emptyList()
    private var index = 0

    /** [currentIsoSourceKey] is the ISO key of the loaded source;
     *  [gaplessIsoInPlace] marks that the queued next track is the next fragment of the
     *  same ISO container (preloaded in place) rather than a different file. */
    private var currentIsoSourceKey: String? = null
    private var gaplessIsoInPlace = false

    /** Предзагрузка декодера следующего трека для gapless. */
    @Volatile private var gaplessPreloading = false

    @Volatile private var gaplessNextIndex = -1

    @Volatile private var gaplessForIndex = -1

    /** Wall-clock duration of the most recent gapless preload, ms. */
    @Volatile private var gaplessPreloadMs = 0L

    private fun preloadNextGaplessDecoder() {
        // Only one preload runs at a time; every exit path below clears this flag.
        if (gaplessPreloading) return
        val nextIdx = nextIndex(forward = true)
        // A negative index means there is no next track; an equal index means that track is
        // already preloaded.
        if (nextIdx < 0 || nextIdx == gaplessNextIndex) return
        val nextTrack = queue[nextIdx]
        if (nextTrack.isRadio) return

        // Next track is a fragment of the same ISO container as the current one:
        // preload that fragment in place.
        val nextBaseKind = stripIsoTrackMarker(nextTrack.sourcePath.orEmpty(), nextTrack.format)
        // A changed path means the path carries an ISO track marker, so the next track is a
        // fragment of an ISO container.
        if (nextBaseKind != nextTrack.sourcePath) {
            val nextKey = trackIsoKey(nextTrack) ?: return
            if (nextKey != currentIsoSourceKey) return // different container
            // The fragment number follows the last '#', e.g. "disc.iso#3" gives 3; a non-numeric
            // tail skips the preload.
            val nextTrackNum = nextTrack.sourcePath?.substringAfterLast("#")?.toIntOrNull()
                ?: return
            val armed = engine.prepareNextIsoTrack(nextTrackNum)
            // A non-negative gaplessNextIndex means the slot already holds a preload, so the new
            // arm is cancelled.
            if (armed && gaplessNextIndex < 0 && isGaplessPreloadAllowed()) {
                gaplessForIndex = index
                gaplessNextIndex = nextIdx
                gaplessIsoInPlace = true
                Log.d("EnginePlayer", "gapless preload (iso in-place): \"${nextTrack.title}\"")
            } else {
                // Slot already taken or preload not allowed: free the engine slot.
                gaplessIsoInPlace = false
                engine.cancelNext()
            }
            return
        }

        // Preload target moved: drop the previous next-slot and its resources.
        if (gaplessNextIndex >= 0 && gaplessNextIndex != nextIdx) {
            engine.cancelNext()
            closeGaplessPfd()
            closeGaplessRange()
        }
        // Cleared before the async work so a failed preload leaves no stale target.
        gaplessNextIndex = -1
        gaplessPreloading = true
        // Ties this preload to the track now playing.
        gaplessForIndex = index
        val preloadT0 = System.currentTimeMillis()
        // если next track — из not-primary source, нужен streaming preload
        val sourceId = nextTrack.sourceId
        if (sourceId != null) {
            val sourcePath = nextTrack.sourcePath
            if (sourcePath.isNullOrEmpty()) {
                // No coroutine starts on this path, so the flag is cleared here.
                gaplessPreloading = false
                return
            }
            scope.launch(Dispatchers.IO) {
                try {
                    val config = sourceRepository.getById(sourceId)
                    if (config == null) return@launch
                    // SMB tracks: preload through a seekable range reader.
                    if (config is MusicSourceConfig.Smb) {
                        val src = SmbRangeEngineSource(engine, sourceBrowser, smbPool, config)
                        val handle = src.openForPreload(nextTrack) ?: return@launch
                        applyDsdModeForPreload(nextTrack)
                        val promoted = engine.prepareNextRangeStream(
                            handle.reader as AudioEngine.RangeReader,
                            handle.size,
                            handle.formatHint,
                        )
                        if (!promoted) {
                            src.discard(handle) // engine refused the preload
                            return@launch
                        }
                        // Set inside preloadRangeOnMain; if it stays false the handle was not
                        // taken over and is discarded here.
                        val committed = Ref.BooleanRef()
                        // Adapter state is switched on Main so it is not changed from the IO
                        // thread.
                        withContext(Dispatchers.Main) {
                            preloadRangeOnMain(src, handle, nextIdx, committed, nextTrack)
                        }
                        if (!committed.element) src.discard(handle)
                        return@launch
                    }
                    val opened = sourceBrowser.openSource(config, sourcePath)
                    when (opened) {
                        is OpenedSource.Local -> {
                            applyDsdModeForPreload(nextTrack)
                            val pfd = opened.fdHolder as ParcelFileDescriptor
                            val promoted = engine.prepareNextFd(pfd.fd, startPositionMs = 0L, fileSize = opened.size)
                            if (promoted) {
                                withContext(Dispatchers.Main) {
                                    preloadFdOnMain(pfd, nextIdx, nextTrack)
                                }
                            } else {
                                // The engine refused the descriptor, so it is closed here to avoid
                                // leaking it.
                                runCatching { pfd.close() }
                            }
                        }
                        else -> {
                            // Only local descriptors are preloaded here; release an opened stream.
                            ((opened as? OpenedSource.Stream)?.streamHolder as? InputStream)
                                ?.runCatching { close() }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("EnginePlayer", "gapless preload (multi-source) failed: ${e.message}")
                } finally {
                    // Runs on every exit from the coroutine, including the early return@launch
                    // paths, so the next call is never blocked by a stale flag.
                    gaplessPreloading = false
                    // Clamped to 300..30000 ms; e.g. a 120 ms preload is stored as 300 and a 45 s
                    // one as 30000.
                    gaplessPreloadMs = (System.currentTimeMillis() - preloadT0)
                        .coerceIn(300L, 30_000L)
                }
            }
        } else {
            val path = nextTrack.uri.path ?: run {
                gaplessPreloading = false
                return
            }
            scope.launch(Dispatchers.IO) {
                preloadUriSource(path, nextTrack, preloadT0, nextIdx)
            }
        }
    }

}
