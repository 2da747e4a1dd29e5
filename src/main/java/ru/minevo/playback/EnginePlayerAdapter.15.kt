package ru.minevo.playback

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.data.TagReader
import ru.minevo.data.source.SourcePaths
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    private val artworkCache: ArtworkLruCache,
    private val scope: CoroutineScope,
) : PlaybackController {
    // State
    private var queue: List<Track> = emptyList()

    private fun preloadNextTrack() {
        val nextIdx = nextIndex(forward = true)
        // Rejects both a negative index and one past the end of the queue.
        if (nextIdx < 0 || nextIdx >= queue.size) return
        val nextTrack = queue[nextIdx]
        // Only for source-based tracks without artwork
        if (nextTrack.sourceId == null) return
        if (nextTrack.artworkUri != null) return
        // Skip DSD tracks
        if (nextTrack.format == AudioFormat.DSD) return
        // Already cached in memory? Nothing to do.
        val cacheKey = nextTrack.sourcePath ?: nextTrack.uri.toString()
        // This key is the same one written at every putArtworkUri call below.
        if (artworkCache.getArtworkUri(cacheKey) != null) return

        // Runs on the IO dispatcher, so this returns at once and the reads below happen off the
        // caller's thread.
        scope.launch(Dispatchers.IO) {
            try {
                // The non-null check on sourceId happens before launch, on the same captured
                // track.
                val config = sourceRepository.getById(nextTrack.sourceId!!) ?: return@launch
                val trackPath = nextTrack.sourcePath ?: return@launch
                val folderPath = SourcePaths.parentOf(trackPath, config)

                // Folder lookups are skipped when there is no folder or it is known to have no artwork
                if (folderPath != null && !artworkCache.isFolderNegative(folderPath)) {
                    // 1) Cached folder artwork filename → full artwork URI
                    val cached = artworkCache.getFolderArtworkPath(folderPath)
                    if (!cached.isNullOrEmpty()) {
                        val artworkPath = SourcePaths.artworkPathFor(folderPath, cached)
                        val bytes = sourceBrowser.readSmallFile(config, artworkPath)
                        // A null or empty read drops through to a fresh scan of the folder.
                        if (bytes != null && bytes.isNotEmpty()) {
                            // Any name not ending in ".png", in any case, is treated as JPEG.
                            val mime = if (cached.endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"
                            val uri = TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
                            artworkCache.putArtworkUri(cacheKey, uri)
                            Log.d("EnginePlayer", "preload: cached artwork for '${nextTrack.title}'")
                            return@launch
                        }
                    }

                    // 2) Scan folder for cover files
                    val folderResult = sourceBrowser.findFolderArtwork(config, folderPath)
                    if (folderResult != null) {
                        val (artworkFilename, artworkBytes) = folderResult
                        val mime = if (artworkFilename.endsWith(".png", true)) "image/png" else "image/jpeg"
                        // The filename is recorded before the bytes are saved, so later tracks in
                        // this folder take step 1 even if saving fails.
                        artworkCache.putFolderArtworkPath(folderPath, artworkFilename)
                        val uri = TagReader.saveArtworkBytes(artworkBytes, mime, folderPath, appContext.cacheDir)
                        artworkCache.putArtworkUri(cacheKey, uri)
                        Log.d("EnginePlayer", "preload: found+cached artwork for '${nextTrack.title}'")
                        return@launch
                    }

                    // Reached only when both folder steps found nothing, so later tracks in this
                    // folder go straight to embedded artwork.
                    artworkCache.markFolderNegative(folderPath)
                }

                // 3) Embedded artwork
                val embedded = readEmbeddedArtwork(config, trackPath)
                // Written even when null.
                artworkCache.putArtworkUri(cacheKey, embedded)
                if (embedded != null) {
                    Log.d("EnginePlayer", "preload: embedded artwork for '${nextTrack.title}'")
                }
            } catch (e: Exception) {
                // Any failure is only logged; preloading never throws to the caller.
                Log.d("EnginePlayer", "preload failed: ${e.message}")
            }
        }
    }

    private fun stripIsoTrackMarker(sourcePath: String, format: AudioFormat): String =
        ru.minevo.playback.source.stripIsoTrackMarker(sourcePath, format)

}
