package ru.minevo.playback

import android.content.Context
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStream
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.R
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.RangeReader
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter(
    private val sourceBrowser: MusicSourceBrowser,
    private val sourceRepository: MusicSourceRepository,
    private val sacdMetaProvider: SacdMetadataProvider,
    @ApplicationContext private val appContext: Context,
) : PlaybackController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val _state = MutableStateFlow(PlaybackState())
    private var isRestoringSession = false

    suspend fun AudioEngine.TransitionLease.startPlaybackForCurrentTrack(
        track: Track,
        title: String?,
        artist: String?,
        album: String?,
        artworkUri: Uri?,
        preloadNext: Boolean,
        playInfoLabel: String?,
    ) {
        // While casting, audio focus and local play() are skipped. If the push fails, isPlaying is
        // cleared and no position ticker is started.
        if (_state.value.isCasting()) {
            Log.d("EnginePlayer", "casting: skipped local engine.play()")
            startPlaybackService()
            if (preloadNext) preloadNextTrack()
            val ok = pushToCastDevice(
                track,
                title,
                artist,
                album,
                artworkUri,
            )
            if (!ok) {
                _state.update { it.copy(isPlaying = false) }
            } else {
                startPositionTicker()
            }
            return
        }

        requestAudioFocus()

        play()

        if (playInfoLabel != null) {
            Log.d("EnginePlayer", "play() info=$playInfoLabel")
        }

        startPlaybackService()
        startPositionTicker()

        if (preloadNext) preloadNextTrack()
    }

    private suspend fun readIsoTracksFromToc(
        track: Track,
        basePath: String,
        trackCount: Int,
        startNum: Int,
    ): List<Track>? {
        return try {
            // SMB and content:// paths are read through ranged reads of the source.
            val meta = if (track.sourceKind == MusicSourceKind.SMB || basePath.startsWith("content://")) {
                val sid = track.sourceId ?: return null
                val src = sourceRepository.getById(sid) ?: return null
                val size = sourceBrowser.openSize(src, basePath)
                if (size <= 0) {
                    Log.w("EnginePlayer", "readIsoTracksFromToc: openSize failed for $basePath")
                    return null
                }
                val reader = RangeReader { offset, length, buffer ->
                    val range = runBlocking {
                        sourceBrowser.readRange(src, basePath, offset, length)
                    } ?: return@RangeReader 0
                    val stream = range.streamHolder as InputStream
                    try {
                        var total = 0
                        // A single read may return fewer bytes than asked, so this loops until
                        // length bytes are read or the stream ends. A short count is returned as
                        // is.
                        while (total < length) {
                            val r = stream.read(buffer, total, length - total)
                            if (r <= 0) break
                            total += r
                        }
                        total
                    } catch (e: Exception) {
                        Log.w("EnginePlayer", "toc range read failed at $offset: ${e.message}")
                        0
                    } finally {
                        // Each call opens its own range stream, so it is closed here even when
                        // reading throws.
                        stream.close()
                    }
                }
                sacdMetaProvider.readSacdMetadataRange(reader, size)
            } else {
                sacdMetaProvider.readSacdMetadata(basePath)
            }
            // The TOC is used only when its track count matches the engine's. Otherwise null is
            // returned, the same result as a read failure.
            if (meta == null || meta.tracks.size != trackCount) {
                Log.w(
                    "EnginePlayer",
                    "readIsoTracksFromToc: meta=${meta != null} " +
                        "tocTracks=${meta?.tracks?.size ?: -1} engineTracks=$trackCount → fallback",
                )
                return null
            }
            Log.i(
                "EnginePlayer",
                "readIsoTracksFromToc: '$basePath' ${meta.tracks.size} tracks from TOC (no selectTrack)",
            )
            // The first entry is the current track with only its path changed, so it keeps its own
            // metadata. Later entries run from startNum+1 to trackCount and read TOC index i-1
            // because track numbers start at 1. With startNum=3 and trackCount=5 the list holds
            // "#3", "#4" and "#5"; tracks before startNum are left out.
            buildList(trackCount) {
                add(track.copy(sourcePath = "$basePath#$startNum"))
                for (i in startNum + 1..trackCount) {
                    val toc = meta.tracks[i - 1]
                    add(
                        track.copy(
                            title = toc.title.ifBlank {
                                appContext.getString(R.string.app_iso_track_title_fallback, i)
                            },
                            artist = track.artist,
                            album = meta.albumTitle.ifBlank { track.album },
                            durationMs = toc.durationMs,
                            sourcePath = "$basePath#$i",
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("EnginePlayer", "readIsoTracksFromToc failed: ${e.message}")
            null
        }
    }

    /**
     * Прочитать метаданные диска в фоне, если трек лежит в ISO-образе.
     */
    fun cacheDiscMetadata(track: Track) {
        val sp = track.sourcePath ?: return
        // With no '#', substringBeforeLast returns the whole path, so a plain ISO path also
        // passes.
        val basePath = sp.substringBeforeLast("#")
        if (!basePath.endsWith(".iso", ignoreCase = true)) return
        scope.launch(Dispatchers.IO) {
            loadDiscMetadata(basePath, track)
        }
    }

    fun finishSessionRestore() {
        isRestoringSession = false
        scope.launch(Dispatchers.IO) { savePlaybackSessionNow() }
    }

}
