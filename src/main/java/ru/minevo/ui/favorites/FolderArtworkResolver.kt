package ru.minevo.ui.favorites

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.TrackMetadataProvider

/**
 * Resolves album artwork for a folder card in the Favorites screen.
 *
 * Artwork MUST belong to the favorited folder itself. The resolver never descends more than one
 * level below the folder it was given:
 *
 *  1. **the folder's own-level artwork** — a cover file living directly in `path`, else a cover
 *     embedded in one of its own direct audio files;
 *  2. **the direct subfolders' own-level artwork** — a cover file or embedded cover of a direct
 *     **child** of `path`, but never deeper.
 *
 * Grandchildren and beyond are deliberately out of scope: a cover there belongs to a different
 * album.
 *
 * Found covers are copied to a `cacheDir` JPEG keyed by md5(`sourceId|path`), so they stay
 * available across sessions. Covers found in a subfolder are cached under BOTH the subfolder's
 * path and the path that was requested, so a repeat visit costs zero reads. Total work is
 * hard-capped at one overall timeout and all I/O is bounded.
 */
@Singleton
class FolderArtworkResolver @Inject constructor(
    private val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider,
    @ApplicationContext private val appContext: Context,
) {
    // SupervisorJob: one failed IO coroutine must not tear down the whole scope.
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * As a singleton, this runs once per process, on first injection.
     */
    init {
        // One-time, fire-and-forget removal of the legacy `fav_` cache files.
        cleanupScope.launch(Dispatchers.IO) { cleanupLegacyCache() }
    }

    /**
     * Resolve artwork for a favorited folder. Tries the folder's own-level artwork
     * first; falls back to the direct subfolders' own-level artwork one level below.
     */
    suspend fun resolve(config: MusicSourceConfig, path: String): Uri? =
        withTimeout(OVERALL_TIMEOUT_MS) { resolveInternal(config, path, allowSubfolderFallback = true, providedListing = null) }

    /**
     * Same as the two-argument [resolve], but reuses the already-fetched browse [listing] of
     * [path] instead of listing the folder again.
     */
    suspend fun resolve(
        config: MusicSourceConfig,
        path: String,
        listing: FolderListing,
    ): Uri? = withTimeout(OVERALL_TIMEOUT_MS) {
        resolveInternal(config, path, allowSubfolderFallback = true, providedListing = listing)
    }

    /**
     * Single-level variant: only the folder's own-level artwork, never the subfolder fallback.
     * Reuses the already-fetched browse [listing] of [path].
     */
    suspend fun resolveOwn(
        config: MusicSourceConfig,
        path: String,
        listing: FolderListing,
    ): Uri? = withTimeout(OVERALL_TIMEOUT_MS) {
        resolveInternal(config, path, allowSubfolderFallback = false, providedListing = listing)
    }

    private suspend fun resolveInternal(
        config: MusicSourceConfig,
        path: String,
        allowSubfolderFallback: Boolean,
        providedListing: FolderListing?,
    ): Uri? {
        // The key is computed before any I/O, so a cache hit costs no reads.
        val keyFile = cacheFile(config.id, path)
        // Reuse a previously-cached cover (keyed by md5(sourceId|path)), so a repeat
        // visit costs zero reads regardless of which level originally produced it.
        if (keyFile.exists()) return Uri.fromFile(keyFile)

        // A null listing from the browser gives up with null. Exceeding LIST_TIMEOUT_MS throws
        // instead, and it still counts against the 30 s overall budget.
        val listing = providedListing
            ?: withTimeout(LIST_TIMEOUT_MS) {
                // Waiting for a semaphore permit counts against the same 15 s as the listing
                // itself.
                ioLimitFor(config).withPermit { browser.listFolder(config, path) }
            }
            ?: return null

        // 1. The folder's OWN level: its own cover file, else a cover embedded in one of its own
        //    direct audio files. Never a descendant's.
        ownLevelArtwork(config, listing, keyFile)?.let { return it }

        // 2. Subfolder fallback, exactly one level down: each direct child's own level (the
        //    `Artist/Album/cover` layout, where the cover lives in the child, one level below the
        //    favorite). `ownLevelArtwork` stops at the child and never descends further, so it
        //    cannot be polluted by a grandchild. Bounded fan-out; each child is listed lazily.
        if (allowSubfolderFallback) {
            // Children are tried one at a time, in listing order, and the first with artwork wins.
            // With 5 children, each may spend up to 15 s listing plus 15 s reading, so the overall
            // 30 s timeout is what bounds the loop.
            for (sub in listing.folders.take(MAX_SUBFOLDER_FALLBACK)) {
                val subArt = ownLevelArtworkOfSubfolder(config, sub.path) ?: continue
                // Also store the winning cover under the ORIGINAL requested path, so the next visit
                // hits the top-of-function cache and skips the whole descent for this folder.
                return if (copyToCache(subArt, keyFile)) Uri.fromFile(keyFile) else subArt
            }
        }
        return null
    }

    /**
     * Resolve the OWN-level artwork of [subPath] (a direct child of the favorite), cached under its
     * own md5 key. Used for the one-level-down fallback — it never descends past [subPath].
     */
    private suspend fun ownLevelArtworkOfSubfolder(config: MusicSourceConfig, subPath: String): Uri? {
        val cache = cacheFile(config.id, subPath)
        // This hits when the child was resolved before, either as a fallback or as a favorite
        // itself.
        if (cache.exists()) return Uri.fromFile(cache)
        val listing = withTimeout(LIST_TIMEOUT_MS) {
            ioLimitFor(config).withPermit { browser.listFolder(config, subPath) }
        } ?: return null
        return ownLevelArtwork(config, listing, cache)
    }

    /**
     * The folder's own-level artwork, WITHOUT descending into its children: a cover FILE directly
     * in [listing] (`artworkPath`), else a cover EMBEDDED in the folder's own first audio file.
     * Caches the found cover under [cacheFile]. Never reads a subfolder (see class doc).
     */
    private suspend fun ownLevelArtwork(
        config: MusicSourceConfig,
        listing: FolderListing,
        cacheFile: File,
    ): Uri? {
        // 1. The folder itself ships a cover file.
        listing.artworkPath?.let { artPath ->
            val bytes = try {
                withTimeout(LIST_TIMEOUT_MS) {
                    ioLimitFor(config).withPermit { browser.readSmallFile(config, artPath) }
                }
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                null
            }
            // An empty file counts as no cover and falls through to the embedded-cover path.
            if (bytes != null && bytes.isNotEmpty()) {
                // The raw bytes are stored as-is under the .jpg name, whatever their real format.
                cacheFile.writeBytes(bytes)
                return Uri.fromFile(cacheFile)
            }
        }
        // 2. No cover file — read an embedded cover off the folder's own first real audio file.
        val firstAudio = listing.files.firstOrNull { it.format != AudioFormat.UNKNOWN } ?: return null
        // A tag-read failure or an inner timeout yields null instead of propagating.
        return try {
            val art = withTimeout(LIST_TIMEOUT_MS) {
                ioLimitFor(config).withPermit { metadataProvider.readTags(config, firstAudio.path) }
            }
            // A null artworkUri means the first audio file has no embedded cover. No other file is
            // tried.
            val source = art.artworkUri ?: return null
            if (copyToCache(source, cacheFile)) Uri.fromFile(cacheFile) else null
        } catch (e: Exception) {
            null
        }
    }

    /** Copy the content stream of [source] into [cacheFile]; false if it can't be opened or read. */
    private fun copyToCache(source: Uri, cacheFile: File): Boolean = try {
        // openInputStream may return null, which leaves the use-chain null and yields false; a
        // successful write yields Unit, so the result is true. The whole stream is held in memory
        // before writing.
        appContext.contentResolver.openInputStream(source)?.use { cacheFile.writeBytes(it.readBytes()) } != null
    } catch (e: Exception) {
        false
    }

    /**
     * For example, sourceId "a" and path "/x" hash "a|/x" into 32 hex characters plus ".jpg" under
     * cacheDir/artwork. mkdirs runs on every call and does nothing when the directory exists.
     */
    private fun cacheFile(sourceId: String, path: String): File =
        File(File(appContext.cacheDir, "artwork").apply { mkdirs() }, "${md5("$sourceId|$path")}.jpg")

    /**
     * One-time cleanup of the legacy cache files (`cacheDir/fav_*`). Safe no-op once empty.
     */
    private fun cleanupLegacyCache() {
        runCatching {
            // This scans only top-level files, so the artwork directory is untouched. listFiles
            // returns null if cacheDir cannot be read.
            appContext.cacheDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("fav_") }
                ?.forEach { runCatching { it.delete() } }
        }
    }

    private fun md5(value: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        // The %02x format of a Byte gives two digits even for negative values, so 16 bytes become
        // 32 characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        private const val OVERALL_TIMEOUT_MS = 30_000L
        private const val LIST_TIMEOUT_MS = 15_000L
        private const val READ_TIMEOUT_MS = 15_000L

        // Bounded subfolder fan-out.
        private const val MAX_SUBFOLDER_FALLBACK = 5

        // Concurrent I/O limits: local sources allow more parallel reads than SMB shares.
        private val localIo = Semaphore(permits = 12)
        /**
         * These are shared by every call, so all SMB sources together are limited to 4 concurrent
         * reads.
         */
        private val remoteIo = Semaphore(permits = 4)

        fun ioLimitFor(config: MusicSourceConfig): Semaphore =
            if (config is MusicSourceConfig.Smb) remoteIo else localIo
    }
}
