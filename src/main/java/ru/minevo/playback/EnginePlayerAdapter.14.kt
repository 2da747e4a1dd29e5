package ru.minevo.playback

import android.content.Context
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.data.TagReader
import ru.minevo.data.source.SourcePaths
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    internal val engine: AudioEngine,
    internal val sourceBrowser: MusicSourceBrowser,
    private val sourceRepository: MusicSourceRepository,
    internal val artworkCache: ArtworkLruCache,
    private val metadataProvider: TrackMetadataProvider,
    @ApplicationContext internal val appContext: Context,
) : PlaybackController {

    companion object {
        private const val TAG = "EnginePlayer"
    }

    internal suspend fun readArtworkFromEngine(track: Track): Uri? {
        // Check cache first
        val cacheKey = track.sourcePath ?: track.uri.toString()
        artworkCache.getArtworkUri(cacheKey)?.let { return it }

        // Try the artwork the engine reports for the current track
        val artworkBytes = engine.getArtwork()
        if (artworkBytes != null) {
            try {
                // The first two bytes FF D8 mark JPEG data; anything else, including data too
                // short to check, is labelled PNG.
                val mime = if (artworkBytes.size >= 4 &&
                    artworkBytes[0] == 0xFF.toByte() && artworkBytes[1] == 0xD8.toByte()) {
                    "image/jpeg"
                } else {
                    "image/png"
                }
                val uri = TagReader.saveArtworkBytes(artworkBytes, mime, cacheKey, appContext.cacheDir)
                artworkCache.putArtworkUri(cacheKey, uri)
                return uri
            } catch (e: Exception) {
                Log.w(TAG, "artwork read failed: ${e.message}")
            }
            // Once the engine returns bytes, a failed save returns null without caching or trying
            // the folder, so the next call tries again.
            return null
        }

        // Fallback for source tracks: search the source folder for artwork
        if (track.sourceId != null && track.sourcePath != null) {
            val result = readFolderArtworkFromSource(track)
            // A null result is cached as well, so this track does not search its folder again.
            artworkCache.putArtworkUri(cacheKey, result)
            return result
        }

        artworkCache.putArtworkUri(cacheKey, null)
        return null
    }

    /**
     * Looks for a cover image file in the track's folder on its music source.
     */
    private suspend fun readFolderArtworkFromSource(track: Track): Uri? {
        try {
            val srcId = track.sourceId ?: return null
            val config = sourceRepository.getById(srcId) ?: return null
            val trackPath = track.sourcePath ?: return null
            val folderPath = SourcePaths.parentOf(trackPath, config)
                ?: return null

            // Negative cache: don't re-search folders already known to have no artwork
            if (artworkCache.isFolderNegative(folderPath)) return null

            // Positive cache: this folder previously had known artwork — read that file
            // by its path without listing the folder again.
            val cachedArtName = artworkCache.getFolderArtworkPath(folderPath)
            // An empty name is the reset marker written below and counts as no cached file.
            if (!cachedArtName.isNullOrEmpty()) {
                val artPath = SourcePaths.artworkPathFor(folderPath, cachedArtName)
                val bytes = sourceBrowser.readSmallFile(config, artPath)
                if (bytes != null && bytes.isNotEmpty()) {
                    // The MIME type comes only from the extension; any name not ending in ".png"
                    // is treated as JPEG.
                    val mime = if (cachedArtName.endsWith(".png", true)) "image/png" else "image/jpeg"
                    // The saved file is keyed by the folder path, not the track, so tracks in one
                    // folder map to one file.
                    return TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
                }
                // File missing or empty — reset cache entry and fall through to searching the folder
                artworkCache.putFolderArtworkPath(folderPath, "")
            }

            // Search folder for artwork files
            val result = sourceBrowser.findFolderArtwork(config, folderPath)
            if (result != null) {
                val (fileName, bytes) = result
                Log.d(TAG, "folder artwork found: $fileName (${bytes.size} bytes)")
                val mime = when {
                    fileName.endsWith(".png", true) -> "image/png"
                    else -> "image/jpeg"
                }
                // Cache the filename so next tracks in this folder skip the search
                artworkCache.putFolderArtworkPath(folderPath, fileName)
                return TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
            }
            Log.d(TAG, "folder artwork: none found in '$folderPath'")
            // Mark folder as artwork-less so it isn't searched again
            artworkCache.markFolderNegative(folderPath)
        } catch (e: Exception) {
            Log.w(TAG, "folder artwork search failed: ${e.message}")
        }
        return null
    }

    private suspend fun readEmbeddedArtwork(config: MusicSourceConfig, path: String): Uri? {
        return try {
            val tagInfo: TrackMetadataProvider.TagInfo = metadataProvider.readTags(config, path)
            tagInfo.artworkUri
        } catch (e: Exception) {
            Log.w(TAG, "embedded artwork failed: ${e.message}")
            null
        }
    }

    // Embedded artwork via metadata provider
    internal suspend fun readEmbeddedArtworkFromTrack(track: Track): Uri? {
        val srcId = track.sourceId ?: return null
        val trackPath = track.sourcePath ?: return null
        val config = sourceRepository.getById(srcId) ?: return null
        // This is the same key readArtworkFromEngine uses for source tracks, so this result, even
        // null, replaces that entry.
        val cacheKey = trackPath
        val result = readEmbeddedArtwork(config, trackPath)
        artworkCache.putArtworkUri(cacheKey, result)
        return result
    }
}
