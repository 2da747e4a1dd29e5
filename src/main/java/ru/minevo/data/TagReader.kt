/*
 * Reads title, artist, album, duration and artwork from audio files with jaudiotagger, caching
 * each result by absolute path in a 500-entry LRU cache. Artwork is written once into an "artwork"
 * subfolder of the given cache directory, named by the MD5 hex of a key, and returned as a file
 * Uri. Embedded artwork is preferred over images found in the track's folder. A failed read still
 * yields a TagInfo with default fields instead of throwing.
 */
package ru.minevo.data

import android.net.Uri
import android.util.Log
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import ru.minevo.core.repository.FolderArtwork

object TagReader {

    data class TagInfo(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val artworkUri: Uri?,
    )

    /**
     * Entries are keyed by path only, so later tag edits to a file stay hidden until clearCache
     * runs or the entry is evicted.
     */
    private val tagCache = LruCache<String, TagInfo>(500)

    /**
     * Clears the cached tag info.
     */
    fun clearCache() {
        tagCache.evictAll()
    }

    fun readTags(file: File, cacheDir: File): TagInfo {
        val key = file.absolutePath
        tagCache.get(key)?.let { return it }
        val result = try {
            val audioFile = AudioFileIO.read(file)
            val tag: Tag? = audioFile.tag
            val header = audioFile.audioHeader

            // A missing or blank title falls back to the file name without extension. A blank
            // artist becomes empty, and a blank album becomes an em dash.
            val title  = tag?.getFirst(FieldKey.TITLE).orEmpty().ifBlank { file.nameWithoutExtension }
            val artist = tag?.getFirst(FieldKey.ARTIST).orEmpty().ifBlank { "" }
            val album  = tag?.getFirst(FieldKey.ALBUM).orEmpty().ifBlank { "—" }
            // trackLength is in whole seconds, so a 245 s track gives 245000 ms and any fraction
            // of a second is lost.
            val dur    = header.trackLength * 1000L

            // Try embedded artwork first, fall back to folder-level artwork
            val embeddedArtwork = tag?.let { extractArtwork(it, file, cacheDir) }
            val artwork = embeddedArtwork ?: findFolderArtwork(file, cacheDir)

            Log.d("TagReader", "ok: ${file.name} ext=${file.extension} title='$title' artist='$artist' art=${artwork != null} dur=${dur}ms")

            TagInfo(
                title      = title,
                artist     = artist,
                album      = album,
                durationMs = dur,
                artworkUri = artwork,
            )
        } catch (e: Exception) {
            Log.w("TagReader", "FAIL: ${file.name} ext=${file.extension} len=${file.length()} reason=${e.javaClass.simpleName}: ${e.message}")
            // Even if tag reading fails entirely, still look for folder artwork
            TagInfo(file.nameWithoutExtension, "", "—", 0L, findFolderArtwork(file, cacheDir))
        }
        tagCache.put(key, result)
        return result
    }

    private fun extractArtwork(tag: Tag, audioFile: File, cacheDir: File): Uri? {
        return try {
            val artwork = tag.firstArtwork ?: return null
            val bytes = artwork.binaryData ?: return null
            val artDir = File(cacheDir, "artwork").also { if (!it.exists()) it.mkdirs() }
            // The name comes from the audio file's path hash, so each track gets its own image
            // file. For example, "image/png" gives "<hash>.png", and any unknown mime type gives
            // ".jpg".
            val fileName = "${md5(audioFile.absolutePath)}.${when (artwork.mimeType) {
                "image/png"  -> "png"
                "image/webp" -> "webp"
                else         -> "jpg"
            }}"
            val outFile = File(artDir, fileName)
            // An existing file is kept as is, so new artwork for the same path will not replace
            // the old bytes.
            if (!outFile.exists()) outFile.writeBytes(bytes)
            Uri.fromFile(outFile)
        } catch (e: Exception) { null }
    }

    /**
     * Save raw artwork bytes to the cache dir and return a file URI.
     * [key] is a stable identifier used as the cache key.
     * Returns null on any error.
     */
    fun saveArtworkBytes(bytes: ByteArray, mime: String, key: String, cacheDir: File): Uri? {
        if (bytes.isEmpty()) return null
        return try {
            val artDir = File(cacheDir, "artwork").also { if (!it.exists()) it.mkdirs() }
            val ext = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
            val outFile = File(artDir, "${md5(key)}.$ext")
            if (!outFile.exists()) outFile.writeBytes(bytes)
            Uri.fromFile(outFile)
        } catch (_: Exception) { null }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, and the 16-byte digest becomes 32 lowercase hex
     * characters.
     */
    private fun md5(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ── Folder-level artwork ───────────────────────────────────────────────────

    private fun findFolderArtwork(audioFile: File, cacheDir: File): Uri? {
        val dir = audioFile.parentFile ?: return null

        // The first candidate that exists and is non-empty wins, and the loop ends there even if
        // copying it fails.
        for (name in FolderArtwork.candidateFileNames) {
            val candidate = File(dir, name)
            if (candidate.exists() && candidate.length() > 0) {
                val artDir = File(cacheDir, "artwork").also { it.mkdirs() }
                // The name is hashed from the directory, so all tracks in one folder share a
                // single cached copy. Names not ending in .png, such as .webp, are given a .jpg
                // extension.
                val fileName = "${md5(dir.absolutePath)}.${if (candidate.name.endsWith(".png", ignoreCase = true)) "png" else "jpg"}"
                val outFile = File(artDir, fileName)
                if (!outFile.exists()) {
                    try {
                        // Copy errors are ignored, and the existence check below decides whether a
                        // Uri is returned.
                        candidate.copyTo(outFile, overwrite = false)
                    } catch (_: Exception) {
                    }
                }
                return if (outFile.exists()) Uri.fromFile(outFile) else null
            }
        }
        return null
    }
}
