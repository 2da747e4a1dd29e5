/*
 * Writes the library snapshot as JSON on the IO dispatcher. Tracks and folders are first mapped to
 * cache records, with URIs and enum values stored as strings. The records are wrapped in a version
 * 2 cache object, serialized with the model's Gson and written to the model's cache file.
 */
package ru.minevo.ui.library

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.model.Track

/** Сохранитель кэша библиотеки. */
internal class CacheSaver(
    private val tracks: List<Track>,
    private val folders: List<LibraryViewModel.FolderData>,
    private val model: LibraryViewModel,
) {
    suspend fun save() = withContext(Dispatchers.IO) {
        try {
            val cacheTracks = tracks.map { t ->
                LibraryViewModel.CacheTrack(
                    id = t.id, title = t.title, artist = t.artist, album = t.album,
                    durationMs = t.durationMs, uri = t.uri.toString(),
                    artworkUri = t.artworkUri?.toString(),
                    format = t.format.name, sourceKind = t.sourceKind.name,
                    sourceId = t.sourceId, sourcePath = t.sourcePath, extension = t.extension,
                    cueOffsetMs = t.cueOffsetMs, isCueTrack = t.isCueTrack,
                    cueFilePath = t.cueFilePath,
                )
            }
            // Each folder's directCount is stored under trackCount.
            val cacheFolders = folders.map { f ->
                LibraryViewModel.CacheFolder(
                    path = f.path, name = f.name, parentPath = f.parentPath,
                    trackCount = f.directCount, artworkUri = f.artworkUri?.toString(),
                )
            }
            // writeText replaces the whole file content on each save.
            model.getCacheFile().writeText(
                model.cacheGson.toJson(LibraryViewModel.LibraryCache(
                    version = 2, tracks = cacheTracks, folders = cacheFolders,
                ))
            )
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so save never throws to its caller.
            Log.w("LibraryVM", "Failed to save library cache", e)
        }
    }
}
