package ru.minevo.core.repository

import java.io.Closeable
import java.io.InputStream
import ru.minevo.core.model.MusicSourceConfig

/** Browses a music source and opens its files. */
interface MusicSourceBrowser {
    /** Lists [path], or the source's root when it is null; null when the folder can't be listed. */
    suspend fun listFolder(config: MusicSourceConfig, path: String?): FolderListing?

    /**
     * Opens [path] as a file descriptor or an input stream. Local sources return a
     * [OpenedSource.Local] holder (closeable via `(fdHolder as? Closeable)?.close()`).
     * Stream-based sources return an [OpenedSource.Stream] holder. Returns null if the
     * file cannot be opened.
     */
    suspend fun openSource(config: MusicSourceConfig, path: String): OpenedSource?

    /**
     * Reads a single byte range from [path]; null when it can't be opened.
     */
    suspend fun openRange(config: MusicSourceConfig, path: String, offset: Long, length: Long): StreamRange?

    /**
     * Total size in bytes of [path], or -1 if it cannot be opened.
     */
    suspend fun openSize(config: MusicSourceConfig, path: String): Long {
        val opened = openSource(config, path) ?: return -1L
        try {
            return opened.size
        } finally {
            // The holder is closed in finally even when reading the size throws; a holder that is
            // neither Closeable nor InputStream is left open.
            when (opened) {
                is OpenedSource.Local -> (opened.fdHolder as? Closeable)?.close()
                is OpenedSource.Stream -> (opened.streamHolder as? InputStream)?.close()
            }
        }
    }

    /**
     * Reads the entire file into memory as a byte array.
     * Intended for small files only (cover art, embedded tags).
     * For large files, use [openRange] for random access instead.
     * Returns null if the file cannot be opened or read as a stream.
     */
    suspend fun readSmallFile(config: MusicSourceConfig, path: String): ByteArray? {
        // Any exception while opening or reading becomes null, the same result as a missing file.
        return try {
            val opened = openSource(config, path) ?: return null
            when (opened) {
                is OpenedSource.Stream -> (opened.streamHolder as? InputStream)?.use { it.readBytes() }
                is OpenedSource.Local -> {
                    (opened.fdHolder as? Closeable)?.close()
                    // Only stream sources are read into memory; a local descriptor is closed and
                    // null returned.
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Finds a cover image file ([FolderArtwork.candidateFileNames]) in [folderPath]
     * and reads its bytes. Returns `(fileName, bytes)` or null.
     */
    suspend fun findFolderArtwork(config: MusicSourceConfig, folderPath: String): Pair<String, ByteArray>? {
        // The separator matches the folder path's style, and is empty for an empty path. For
        // example "Music\Jazz" gives "Music\Jazz\cover.jpg".
        val sep = when {
            folderPath.isEmpty() -> ""
            folderPath.contains('\\') -> "\\"
            else -> "/"
        }
        for (fileName in FolderArtwork.candidateFileNames) {
            val candPath = "$folderPath$sep$fileName"
            val bytes = readSmallFile(config, candPath)
            // Names are tried in list order; a missing, unreadable or empty file moves on to the
            // next name.
            if (bytes != null && bytes.isNotEmpty()) return fileName to bytes
        }
        return null
    }
}
