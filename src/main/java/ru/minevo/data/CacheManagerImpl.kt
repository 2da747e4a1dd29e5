package ru.minevo.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.repository.CacheManager
import ru.minevo.playback.ArtworkLruCache

/**
 * The artwork cache: the image files under cacheDir/artwork and the lookups in memory that point
 * at them.
 */
@Singleton
class CacheManagerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val artworkCache: ArtworkLruCache,
) : CacheManager {

    private val artworkDir: File get() = File(context.cacheDir, "artwork")

    override suspend fun getCacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        artworkDir.walk().filter { it.isFile }.sumOf { it.length() }
    }

    override suspend fun clearAll() = withContext(Dispatchers.IO) {
        artworkDir.deleteRecursively()
        // The cached lookups would otherwise still name the deleted files.
        artworkCache.clear()
        TagReader.clearCache()
    }
}
