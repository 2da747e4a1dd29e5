package ru.minevo.playback

import android.net.Uri
import android.util.LruCache
import javax.inject.Inject
import javax.inject.Singleton

/**
 * LRU cache for album artwork Uris, keyed by a caller-supplied key.
 * Stores both positive and negative results (i.e. "this key has no artwork")
 * so that repeated lookups for the same key can be answered from the cache.
 *
 * A separate LRU cache maps folder paths to their discovered artwork file,
 * and a set remembers folders known to have no artwork file.
 */
@Singleton
class ArtworkLruCache @Inject constructor() {

    /**
     * LruCache counts each entry as size 1 by default, so these caps are entry counts: 100 Uris
     * and 50 folders.
     */
    private val uriCache = LruCache<String, Holder>(100)
    private val folderPathCache = LruCache<String, String>(50) // folderPath → artFileName
    /**
     * Unlike the LruCaches, this set is unbounded and not synchronized on its own, so every access
     * locks on it.
     */
    private val negativeFolders = mutableSetOf<String>()

    /**
     * Look up cached artwork Uri for a track.
     *
     * @return the cached Uri (may be null meaning "cached, no artwork"), or null
     *         if the track was never looked up.
     */
    fun getArtworkUri(key: String): Uri? = uriCache.get(key)?.uri

    sealed class Result {
        data object Absent : Result()
        data class Present(val uri: Uri?) : Result()
    }

    /**
     * Returns [Result.Present] with the cached Uri (possibly null as a cached "no artwork"),
     * or [Result.Absent] if nothing was stored for the key.
     */
    fun getArtworkUriResult(key: String): Result {
        // A Holder whose uri is null is a cached miss; only a missing Holder means the key was
        // never stored.
        val holder = uriCache.get(key) ?: return Result.Absent
        return Result.Present(holder.uri)
    }

    /** Store a found artwork Uri for a track. */
    fun putArtworkUri(key: String, uri: Uri?) {
        // The Holder wrapper lets a null uri be cached, since LruCache rejects null values.
        uriCache.put(key, Holder(uri))
    }

    /** Cached folder artwork filename (e.g. "cover.jpg"), or null if never resolved. */
    fun getFolderArtworkPath(folderPath: String): String? = folderPathCache.get(folderPath)

    /** Store the artwork filename for a folder. */
    fun putFolderArtworkPath(folderPath: String, artFileName: String) {
        folderPathCache.put(folderPath, artFileName)
    }

    /** Mark a folder as having no artwork file. */
    fun markFolderNegative(folderPath: String) {
        synchronized(negativeFolders) { negativeFolders.add(folderPath) }
    }

    /** Returns true if this folder has already been checked and has no artwork. */
    fun isFolderNegative(folderPath: String): Boolean = synchronized(negativeFolders) {
        folderPath in negativeFolders
    }

    /** Clear all caches (positive and negative). */
    fun clear() {
        // Each cache is cleared in its own step, so a concurrent put can land between them.
        uriCache.evictAll()
        folderPathCache.evictAll()
        synchronized(negativeFolders) { negativeFolders.clear() }
    }

    /** Holder distinguishes "cached negative" from "not cached" via null vs non-null Holder. */
    private class Holder(val uri: Uri?)
}
