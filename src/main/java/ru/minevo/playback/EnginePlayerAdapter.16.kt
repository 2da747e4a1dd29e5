package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.OpenedSource
import ru.minevo.data.dlna.DlnaRangeReader
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.playback.source.TrackSource
import ru.minevo.ui.player.PlaybackController

/**
 * Keeps one engine source at a time and replaces it whenever a new track is opened.
 */
@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
    private val streamClient: OkHttpClient,
) : PlaybackController {

    private var currentPfd: android.os.ParcelFileDescriptor? = null
    private var currentSource: TrackSource? = null
    // Reader currently bound to the engine for DLNA range streaming
    private var dlnaRangeReader: ru.minevo.data.dlna.DlnaRangeReader? = null

    // ── Engine loading ─────────────────────────────────────────────────────

    suspend fun AudioEngine.TransitionLease.openTrackToEngine(track: Track): Boolean {
        val scheme = track.uri.scheme
        if (scheme == "http" || scheme == "https") {
            // A previously opened range source is dropped before an http or https track is opened.
            closeCurrentSource()
            return openDlnaTrack(track)
        }
        // Tracks from a configured source: look up its config first.
        val sourceId = track.sourceId
        if (sourceId != null) {
            val sourcePath = track.sourcePath
            val sourceConfig = sourceRepository.getById(sourceId)
            if (sourceConfig == null) {
                Log.e("EnginePlayer", "source config not found: $sourceId")
                return false
            }
            // Non-SMB sources: open through the browser and hand a local FD
            // to the engine.
            if (sourceConfig !is MusicSourceConfig.Smb) {
                // A null source path is sent as an empty path.
                val opened = sourceBrowser.openSource(sourceConfig, sourcePath?.let { stripIsoTrackMarker(it, track.format) } ?: "")
                if (opened == null) {
                    Log.e("EnginePlayer", "openSource failed: $sourcePath")
                    return false
                }
                return when (opened) {
                    is ru.minevo.core.repository.OpenedSource.Local -> {
                        val pfd = opened.fdHolder as android.os.ParcelFileDescriptor
                        val old = currentPfd
                        // The new descriptor goes to the engine before the old one is closed, so
                        // the previous source stays open until the switch. The new descriptor is
                        // kept as current even when the engine reports failure.
                        val ok = engine.setSourceFd(pfd.fd, 0L, opened.size)
                        old?.let { runCatching { it.close() } }
                        currentPfd = pfd
                        Log.d("EnginePlayer", "setSourceFd(local) ok=$ok fd=${pfd.fd} size=${opened.size}")
                        ok
                    }
                    is ru.minevo.core.repository.OpenedSource.Stream -> {
                        // Streams are not supported here: close and bail.
                        (opened.streamHolder as InputStream).runCatching { close() }
                        Log.e("EnginePlayer", "range stream only supported for SMB sources")
                        false
                    }
                }
            }
            // Drop any prior source and open a fresh range-stream.
            currentSource?.close()
            currentSource = null
            // The new source becomes current before open() runs. If opening fails it is cleared
            // and closed, so a failed source is never left current.
            val newSource = SmbRangeEngineSource(engine, sourceBrowser, smbPool, sourceConfig)
            currentSource = newSource
            val ok = newSource.open(track)
            if (!ok) {
                currentSource = null
                newSource.close()
            }
            return ok
        }
        // A URI without a path falls back to its full string form.
        val sourcePath = track.uri.path ?: track.uri.toString()
        Log.d("EnginePlayer", "openTrackToEngine(legacy): $sourcePath")

        // ISO images: the engine opens the path itself
        val isIso = sourcePath.endsWith(".iso", ignoreCase = true)

        // Only exceptions reach the unwind below. A false result from setSource or setSourceFd is
        // returned without unwinding.
        try {
            if (isIso) {
                val ok = engine.setSource(sourcePath)
                Log.d("EnginePlayer", "setSource(iso) ok=$ok path=$sourcePath")
                return ok
            }
            val pfd = ParcelFileDescriptor.open(File(sourcePath), ParcelFileDescriptor.MODE_READ_ONLY)
            val old = currentPfd
            // The size is taken from the file on disk, so the engine reads the whole file from
            // offset 0.
            val size = File(sourcePath).length()
            val ok = engine.setSourceFd(pfd.fd, 0L, size)
            old?.let { runCatching { it.close() } }
            currentPfd = pfd
            Log.d("EnginePlayer", "setSourceFd ok=$ok fd=${pfd.fd} size=$size")
            return ok
        } catch (e: Exception) {
            Log.e("EnginePlayer", "open pfd failed: ${e.message}")
        }

        // Fallback: close and unwind
        closeCurrentSource()
        this.stop()
        currentPfd?.let { runCatching { it.close() } }
        currentPfd = null
        return false
    }

    private suspend fun openDlnaTrack(track: Track): Boolean {
        val url = track.uri.toString()
        // Ask the server for the content length with a HEAD request
        val size = withContext(Dispatchers.IO) {
            runCatching {
                // A missing or non-numeric Content-Length header, or any request failure, gives
                // -1.
                streamClient.newCall(Request.Builder().url(url).head().build()).execute().use { response ->
                    response.header("Content-Length")?.toLongOrNull() ?: -1L
                }
            }.getOrDefault(-1L)
        }
        Log.d("EnginePlayer", "DLNA: HEAD size=$size url=$url")
        // Only a known positive length allows range streaming. Zero or an unknown size falls back
        // to pipe streaming.
        if (size > 0L) {
            val reader = DlnaRangeReader(url, streamClient)
            dlnaRangeReader = reader
            // Format hint for the engine: 2 for DSD, 1 otherwise
            val formatHint = if (track.format == AudioFormat.DSD) 2 else 1
            val ok = engine.setSourceRangeStream(reader, size, formatHint)
            Log.d("EnginePlayer", "DLNA: setSourceRangeStream ok=$ok size=$size url=$url")
            return ok
        }
        Log.w("EnginePlayer", "DLNA: no Content-Length, fallback to pipe streaming")
        return openHttpViaFd(track)
    }
}
