package ru.minevo.data.source

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.OpenedSource
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.data.TagReader

/**
 * Extracts metadata and album art for a track.
 * Copies the start of the track (up to 8 MB), or the tail for DSD files, to a
 * temp file, reads tags via [TagReader], extracts embedded artwork or finds
 * folder artwork, then deletes the temp file.
 */
@Singleton
class TrackMetadataReaderImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val browser: MusicSourceBrowser,
) : TrackMetadataProvider {

    // The temp file is named after the source path, so reads of one path take turns with it.
    private val pathLocks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()

    override suspend fun readTags(config: MusicSourceConfig, path: String): TrackMetadataProvider.TagInfo =
        withContext(Dispatchers.IO) { pathLocks.getOrPut(path) { Mutex() }.withLock {
            val opened = browser.openSource(config, path)
            val ext = extensionOf(path)
            val useTail = ext in DSD_EXTENSIONS
            // DSD files: DSF/DFF embed artwork as an ID3v2 chunk at the end,
            // so only the tail is copied.
            var seekableSize = 0L
            var tempFile = when (opened) {
                is OpenedSource.Local -> {
                    // Local: use FileChannel seek for DSD files (avoids reading
                    // the start of the file just to find the tail).
                    val pfd = opened.fdHolder as? android.os.ParcelFileDescriptor
                    // Only a ParcelFileDescriptor is handled for local sources; any other holder
                    // type yields default tags.
                    if (pfd == null) {
                        android.util.Log.w("MetaReader", "opened.Local but fdHolder is ${opened.fdHolder::class.simpleName}")
                        return@withContext defaultTags(path)
                    } else {
                        // Use the opened size when known; otherwise fall back
                        // to the size the file descriptor reports.
                        val size = if (opened.size > 0) opened.size else pfd.statSize
                        seekableSize = size
                        android.util.Log.d("MetaReader", "SAF pfd path=$path ext=$ext size=$size (opened=${opened.size})")
                        try {
                            // use closes the descriptor after the copy, whichever branch ran.
                            pfd.use { fd ->
                                java.io.FileInputStream(fd.fileDescriptor).use { fis ->
                                    if (useTail) {
                                        downloadTailSeekable(fis.channel, path, ext, size)
                                    } else {
                                        downloadToTemp(fis, path, ext)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Read failed: continue without a temp file.
                            android.util.Log.w("MetaReader", "SAF pfd read failed: ${e.message}")
                            null
                        }
                    }
                }
                is OpenedSource.Stream -> {
                    val stream = opened.streamHolder as? InputStream
                    if (stream == null) {
                        android.util.Log.w("MetaReader", "opened.Stream but streamHolder is ${opened.streamHolder::class.simpleName}")
                        return@withContext defaultTags(path)
                    }
                    seekableSize = opened.size
                    android.util.Log.d("MetaReader", "Stream path=$path ext=$ext fromTail=$useTail srcSize=${opened.size}")
                    try {
                        stream.use { s ->
                            if (useTail) downloadTailToTemp(s, path, ext, opened.size)
                            else downloadToTemp(s, path, ext)
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("MetaReader", "download failed: ${e.message}")
                        null
                    }
                }
                null -> {
                    android.util.Log.w("MetaReader", "openSource returned null for $path")
                    return@withContext defaultTags(path)
                }
            }

            if (tempFile == null) {
                android.util.Log.w("MetaReader", "tempFile null for $path")
                return@withContext defaultTags(path)
            }

            android.util.Log.d("MetaReader", "tempFile=${tempFile.name} size=${tempFile.length()}")
            try {
                // TagReader also gets cacheDir for its own output, such as the artwork it
                // extracts.
                val raw = TagReader.readTags(tempFile, context.cacheDir)
                // If tag reader returned the temp filename as title (no title tag),
                // fall back to the display name from the track path
                val correctedTitle = if (
                    raw.title == tempFile.nameWithoutExtension || raw.title.startsWith("tmp_")
                ) displayNameFromPath(path) else raw.title
                // Try embedded artwork first, then format-specific chunks, then folder artwork
                var artworkUri = raw.artworkUri
                if (artworkUri == null) {
                    artworkUri = when {
                        // The DSD tail is already in the temp file. WAV artwork is read from the
                        // source by range, because an 'id3 ' chunk can sit past the first 8 MB
                        // held in the temp file.
                        useTail -> extractDsdArtwork(tempFile, path)
                            ?: findFolderArtworkFallback(config, path)
                        // seekableSize is 0 when the size is unknown; extractWavArtwork then walks
                        // without an end bound.
                        ext == "wav" -> extractWavArtwork(config, path, seekableSize)
                            ?: findFolderArtworkFallback(config, path)
                        else -> findFolderArtworkFallback(config, path)
                    }
                }
                val provider = raw.copy(title = correctedTitle, artworkUri = artworkUri)
                provider.toProviderInfo()
            } catch (e: Exception) {
                defaultTags(path)
            } finally {
                // Runs on success and on failure. Artwork has already been written to the separate
                // artwork directory, so it survives this delete.
                tempFile.delete()
            }
        } }

    /**
     * Seekable tail download: when we have a [FileChannel] for the SAF
     * ParcelFileDescriptor, jump to (size - 4 MB) and read only the tail.
     */
    private fun downloadTailSeekable(
        channel: java.nio.channels.FileChannel,
        sourcePath: String,
        ext: String,
        fileSize: Long,
    ): File? {
        val size = if (fileSize > 0L) fileSize else channel.size()
        if (size <= 0L) {
            android.util.Log.w("MetaReader", "tail-seek: cannot determine file size")
            return null
        }
        val wanted = minOf(size, MAX_BYTES_TAIL)
        val rawStart = size - wanted  // always >= 0
        val readStart = rawStart

        val dir = File(context.cacheDir, "metadata").apply { mkdirs() }
        // Runs before the new temp file is written, so that file is not counted. The directory can
        // exceed the limit by up to one copy (8 MB).
        cleanupIfNeeded(dir)
        val temp = File(dir, "tmp_${md5(sourcePath)}.$ext")

        channel.position(readStart)
        // Safe as Int because wanted is at most MAX_BYTES_TAIL (4 MB).
        val toRead = wanted.toInt()
        temp.outputStream().use { out ->
            val buf = java.nio.ByteBuffer.allocate(65536)
            var remaining = toRead.toLong()
            while (remaining > 0) {
                buf.clear()
                val slice = minOf(buf.capacity().toLong(), remaining).toInt()
                // Limiting the buffer keeps the last read from going past the requested tail
                // length.
                if (slice < buf.capacity()) buf.limit(slice)
                val n = channel.read(buf)
                if (n <= 0) break
                buf.flip()
                out.write(buf.array(), buf.position(), n)
                remaining -= n
            }
        }
        // An empty copy is treated as a failed read, so the caller falls back to default tags.
        if (temp.length() == 0L) { temp.delete(); return null }
        return temp
    }

    private fun downloadToTemp(input: InputStream, sourcePath: String, ext: String): File? {
        val dir = File(context.cacheDir, "metadata").apply { mkdirs() }
        cleanupIfNeeded(dir)
        val temp = File(dir, "tmp_${md5(sourcePath)}.$ext")
        val buffer = ByteArray(65536)
        var totalRead = 0L
        temp.outputStream().use { out ->
            while (totalRead < MAX_BYTES) {
                val maxToRead = minOf(buffer.size.toLong(), MAX_BYTES - totalRead).toInt()
                val read = input.read(buffer, 0, maxToRead)
                if (read <= 0) break
                out.write(buffer, 0, read)
                totalRead += read
            }
        }
        if (totalRead == 0L) { temp.delete(); return null }
        return temp
    }

    // For DSD formats the metadata lives at the end of the file, so we
    // copy the last [MAX_BYTES_TAIL] bytes instead of the first 8 MB.
    // [totalSize] tells how much to skip to reach (size - MAX_BYTES_TAIL).
    private fun downloadTailToTemp(input: InputStream, sourcePath: String, ext: String, totalSize: Long): File? {
        // Without a known size we cannot know where the tail starts, so
        // bail out and let callers fall back to default metadata.
        if (totalSize <= 0L) {
            android.util.Log.w("MetaReader", "tail mode needs known size, got totalSize=$totalSize")
            return null
        }
        val dir = File(context.cacheDir, "metadata").apply { mkdirs() }
        cleanupIfNeeded(dir)
        val temp = File(dir, "tmp_${md5(sourcePath)}.$ext")
        val buffer = ByteArray(65536)
        // Streams cannot seek, so the head is skipped. A skip that makes no progress aborts, since
        // the tail cannot be reached.
        var toSkip = totalSize - minOf(totalSize, MAX_BYTES_TAIL)
        while (toSkip > 0) {
            val skipped = input.skip(toSkip)
            // The temp file has not been created yet at this point, so nothing needs deleting.
            if (skipped <= 0) return null
            toSkip -= skipped
        }
        var totalRead = 0L
        val wanted = minOf(totalSize, MAX_BYTES_TAIL)
        temp.outputStream().use { out ->
            while (totalRead < wanted) {
                val maxToRead = minOf(buffer.size, (wanted - totalRead).toInt())
                val read = input.read(buffer, 0, maxToRead)
                if (read <= 0) break
                out.write(buffer, 0, read)
                totalRead += read
            }
        }
        if (totalRead == 0L) { temp.delete(); return null }
        return temp
    }

    /**
     * Finds folder artwork in the parent folder of [filePath] and caches it
     * locally.
     */
    private suspend fun findFolderArtworkFallback(config: MusicSourceConfig, filePath: String): android.net.Uri? {
        val folderPath = SourcePaths.parentOf(filePath, config) ?: return null
        val result = browser.findFolderArtwork(config, folderPath) ?: return null
        return saveArtworkToCache(result.second, folderPath)
    }

    private fun saveArtworkToCache(bytes: ByteArray, key: String): android.net.Uri? {
        if (bytes.isEmpty()) return null
        return try {
            val dir = File(context.cacheDir, "artwork").apply { mkdirs() }
            val ext = guessImageExt(bytes)
            // The extension comes from the image bytes, so the same key with different image types
            // yields separate files.
            val artFile = File(dir, "${md5(key)}.$ext")
            // An existing file for the key is kept as is, so the first image cached under a key
            // wins. Folder artwork is keyed by folder path, so all tracks in a folder share one
            // file.
            if (!artFile.exists()) {
                artFile.writeBytes(bytes)
            }
            android.net.Uri.fromFile(artFile)
        } catch (_: Exception) { null }
    }

    /**
     * Walks ID3v2 frames in a DSD file (DSF/DFF) looking for the APIC
     * (v2.3/v2.4) or PIC (v2.2) frame, writes the image bytes to the artwork
     * cache keyed by [cacheKey], and returns its Uri. Best-effort:
     * returns null on any parse error rather than surfacing to the caller.
     */
    private fun extractDsdArtwork(file: File, cacheKey: String): android.net.Uri? = try {
        // Read the tail file into memory once and search for the ID3v2
        // header, which may not start at byte 0 of the tail.
        val data = file.readBytes()
        val art = parseId3v2Apic(data)
        if (art == null) {
            null
        } else {
            android.util.Log.d("MetaReader", "DSD artwork extracted: ${art.size} bytes from ${file.name}")
            saveArtworkToCache(art, cacheKey)
        }
    } catch (e: Exception) {
        android.util.Log.w("MetaReader", "DSD artwork parse failed: ${e.message}")
        null
    }

    /**
     * Reads a WAV file as RIFF chunks via range requests, finds the
     * optional 'id3 ' chunk (full ID3v2 tags stored in WAV), and extracts
     * embedded artwork.
     *
     * The first read covers up to 64 KB; when a chunk header lies outside
     * the current window, a new window of up to 4 MB is read from that
     * offset, so PCM bodies are skipped without being read.
     */
    private suspend fun extractWavArtwork(
        config: MusicSourceConfig,
        path: String,
        fileSize: Long,
    ): android.net.Uri? {
        try {
            val bound = if (fileSize > 0) fileSize else Long.MAX_VALUE
            // Read the first 64 KB (12-byte RIFF header, then chunk headers).
            // In-range walking works on the resulting buffer.
            val first = readRangeFully(config, path, 0, minOf(bound, WAV_HEAD_WINDOW)) ?: return null
            if (!isRiffWave(first)) return null

            // Chunk header: [chunkId 4B ASCII][size 4B LE]. Cache the current
            // read window so the PCM body of each skipped chunk doesn't
            // trigger a fresh range request.
            var windowData = first
            var windowStart = 0L
            var offset = 12L
            var iterations = 0
            // With an unknown size the bound is Long.MAX_VALUE. The walk then stops only on
            // WAV_MAX_CHUNKS, a failed read or a match.
            while (offset + 8 <= bound && iterations < WAV_MAX_CHUNKS) {
                iterations++
                if (offset < windowStart || offset + 8 > windowStart + windowData.size) {
                    // A new window is at most 64 × 64 KB = 4 MB from the current offset.
                    val len = minOf(bound - offset, WAV_HEAD_WINDOW * 64)
                    // Fewer than 8 bytes cannot hold a chunk header.
                    if (len < 8) return null
                    windowData = readRangeFully(config, path, offset, len) ?: return null
                    windowStart = offset
                    if (windowData.size < 8) return null
                }
                val base = (offset - windowStart).toInt()
                val chunkId = String(windowData, base, 4, Charsets.US_ASCII)
                val chunkSize = readU32le(windowData, base + 4)
                val chunkDataStart = offset + 8

                if (chunkId.equals("id3 ", ignoreCase = true)) {
                    if (chunkSize <= 10 || chunkSize > WAV_ID3_MAX) return null
                    // Computed in Long, because chunkSize is a Long read from an unsigned 32-bit
                    // field.
                    val bytesInWindow = base + 8 + chunkSize <= windowData.size
                    val tagBytes: ByteArray = if (bytesInWindow) {
                        windowData.copyOfRange(base + 8, (base + 8 + chunkSize).toInt())
                    } else {
                        readRangeFully(config, path, chunkDataStart, chunkSize) ?: return null
                    }
                    val art = parseId3v2Apic(tagBytes) ?: return null
                    android.util.Log.d("MetaReader", "WAV artwork extracted: ${art.size} bytes ('$chunkId' at $offset)")
                    return saveArtworkToCache(art, path)
                }

                // Skip this chunk's body plus RIFF 1-byte padding
                // (Chunks with odd sizes have a trailing padding byte that isn't in [chunkSize]).
                val skipped = chunkDataStart + chunkSize + (chunkSize and 1L)
                offset = skipped
            }
        } catch (e: Exception) {
            android.util.Log.w("MetaReader", "WAV artwork parse failed: ${e.message}")
        }
        return null
    }

    private fun isRiffWave(head: ByteArray): Boolean {
        if (head.size < 12) return false
        return head[0].toInt() == 'R'.code && head[1].toInt() == 'I'.code &&
               head[2].toInt() == 'F'.code && head[3].toInt() == 'F'.code &&
               head[8].toInt() == 'W'.code && head[9].toInt() == 'A'.code &&
               head[10].toInt() == 'V'.code && head[11].toInt() == 'E'.code
    }

    /** Fetches [length] bytes at [offset] via the provider's range API. */
    private suspend fun readRangeFully(
        config: MusicSourceConfig,
        path: String,
        offset: Long,
        length: Long,
    ): ByteArray? {
        val opened = browser.openRange(config, path, offset, length) ?: return null
        val stream = opened.streamHolder as? InputStream ?: return null
        return try {
            stream.use { s ->
                val out = java.io.ByteArrayOutputStream(length.coerceIn(1024L, 1_048_576L).toInt())
                val buf = ByteArray(65536)
                var remaining = length
                while (remaining > 0) {
                    val want = minOf(buf.size.toLong(), remaining).toInt()
                    val n = s.read(buf, 0, want)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    remaining -= n
                }
                // An empty result is reported as null, like a failed open. A short read returns
                // fewer bytes than asked, and callers check the size.
                out.toByteArray().takeIf { it.isNotEmpty() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Little-endian, as RIFF sizes are. For example, bytes 10 00 00 00 give 16. The result is a
     * Long so values above Int.MAX_VALUE stay positive.
     */
    private fun readU32le(data: ByteArray, offset: Int): Long =
        ((data[offset].toLong() and 0xFF)) or
        ((data[offset + 1].toLong() and 0xFF) shl 8) or
        ((data[offset + 2].toLong() and 0xFF) shl 16) or
        ((data[offset + 3].toLong() and 0xFF) shl 24)

    /**
     * Walks ID3v2 frames looking for the APIC (v2.3/v2.4) or PIC (v2.2) frame.
     * Returns the raw image bytes (not including framing) on success.
     */
    private fun parseId3v2Apic(data: ByteArray): ByteArray? {
        val offset = findId3Signature(data) ?: return null
        if (offset + 10 > data.size) return null
        val version = data[offset + 3].toInt() and 0xFF
        val tagSize = readSyncsafe(data, offset + 6)
        var pos = offset + 10
        // The tag body starts after the 10-byte header ("ID3", version, revision, flags, 4-byte
        // size) and is capped at the buffer end.
        val end = minOf(offset + 10 + tagSize, data.size)
        val frameIdLen = if (version == 2) 3 else 4
        val frameSizeLen = if (version == 2) 3 else 4
        // The frame header is 6 bytes in v2.2 (3-byte id, 3-byte size). In v2.3/v2.4 it is 10
        // bytes: a 4-byte id, a 4-byte size and 2 flag bytes.
        val frameHeaderLen = frameIdLen + frameSizeLen + (if (version == 2) 0 else 2)
        while (pos + frameHeaderLen <= end) {
            // A zero byte where a frame id should be is treated as padding and skipped one byte at
            // a time.
            if (data[pos].toInt() == 0) { pos++; continue }
            val frameId = String(data, pos, frameIdLen, Charsets.UTF_8)
            val frameSize = when (version) {
                2 -> ((data[pos + 3].toInt() and 0xFF) shl 16) or
                     ((data[pos + 4].toInt() and 0xFF) shl 8) or
                     (data[pos + 5].toInt() and 0xFF)
                // Only v2.4 frame sizes are syncsafe; v2.3 sizes are plain big-endian.
                4 -> readSyncsafe(data, pos + frameIdLen)
                else -> readU32be(data, pos + frameIdLen)
            }
            val payloadStart = pos + frameHeaderLen
            if (frameSize <= 0 || payloadStart >= end) break
            // Clamping to the tag end keeps a truncated tail buffer from reading past [data].
            val effectiveSize = minOf(frameSize, end - payloadStart)
            if (frameIdLen == 4 && frameId == "APIC") return parseApicPayload(data, payloadStart, effectiveSize)
            if (frameIdLen == 3 && frameId == "PIC") return parsePicPayload(data, payloadStart, effectiveSize)
            pos = payloadStart + effectiveSize
        }
        return null
    }

    /** Searches [data] for the ASCII "ID3" tag header: checks offset 0 first,
     *  then scans backwards from the end. Returns the offset of the tag start or null. */
    private fun findId3Signature(data: ByteArray): Int? {
        if (data.size >= 3 &&
            data[0] == 'I'.code.toByte() &&
            data[1] == 'D'.code.toByte() &&
            data[2] == '3'.code.toByte()
        ) return 0
        // Scanning from the end returns the last "ID3" occurrence in the buffer. This matters for
        // DSD tails, where the tag sits near the end.
        for (i in data.size - 3 downTo 0) {
            if (data[i] == 'I'.code.toByte() &&
                data[i + 1] == 'D'.code.toByte() &&
                data[i + 2] == '3'.code.toByte()
            ) return i
        }
        return null
    }

    /**
     * APIC layout: encoding byte, zero-terminated MIME type, picture-type byte, description
     * terminated per encoding, then the image to the frame end.
     */
    private fun parseApicPayload(data: ByteArray, offset: Int, size: Int): ByteArray? {
        if (size < 4) return null
        val encoding = data[offset].toInt() and 0xFF
        var pos = offset + 1
        while (pos < offset + size && data[pos].toInt() != 0) pos++
        pos++
        if (pos + 1 >= offset + size) return null
        // Skips the picture-type byte.
        pos++
        when (encoding) {
            // Encodings 1 and 2 are UTF-16, so the description ends at a two-byte zero pair
            // stepped in 2-byte units. Other encodings end at a single zero.
            1, 2 -> {
                while (pos + 1 < offset + size && (data[pos].toInt() != 0 || data[pos + 1].toInt() != 0)) pos += 2
                pos += 2
            }
            else -> {
                while (pos + 0 < offset + size && data[pos].toInt() != 0) pos++
                pos++
            }
        }
        val imgStart = pos
        val imgEnd = offset + size
        if (imgStart >= imgEnd) return null
        return data.copyOfRange(imgStart, imgEnd)
    }

    private fun parsePicPayload(data: ByteArray, offset: Int, size: Int): ByteArray? {
        if (size < 6) return null
        // PIC layout skips the encoding byte, the 3-character image format and the picture-type
        // byte, then the zero-terminated description.
        var pos = offset + 1 + 3 + 1
        while (pos + 0 < offset + size && data[pos].toInt() != 0) pos++
        pos++
        val imgStart = pos
        val imgEnd = offset + size
        if (imgStart >= imgEnd) return null
        return data.copyOfRange(imgStart, imgEnd)
    }

    /**
     * ID3v2 sizes are syncsafe: each byte holds 7 bits, giving a 28-bit value. For example, bytes
     * 00 00 02 01 give (2 shl 7) or 1 = 257.
     */
    private fun readSyncsafe(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0x7F) shl 21) or
        ((data[offset + 1].toInt() and 0x7F) shl 14) or
        ((data[offset + 2].toInt() and 0x7F) shl 7) or
        (data[offset + 3].toInt() and 0x7F)

    private fun readU32be(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 24) or
        ((data[offset + 1].toInt() and 0xFF) shl 16) or
        ((data[offset + 2].toInt() and 0xFF) shl 8) or
        (data[offset + 3].toInt() and 0xFF)

    /**
     * Only the first two bytes are compared: FF D8 for JPEG, 0x89 'P' for PNG, 'R' 'I' of a RIFF
     * container for WebP. Anything else is named jpg.
     */
    private fun guessImageExt(bytes: ByteArray): String = when {
        bytes.size >= 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
        bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "png"
        bytes.size >= 4 && bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() -> "webp"
        else -> "jpg"
    }

    /**
     * Deletes oldest-modified files first until the directory is at or under TEMP_CACHE_LIMIT. For
     * example, at 70 MB, files are removed until the total is 64 MB or less.
     */
    private fun cleanupIfNeeded(dir: File) {
        val files = dir.listFiles() ?: return
        val mutable = files.toMutableList()
        var total = mutable.sumOf { it.length() }
        if (total <= TEMP_CACHE_LIMIT) return
        if (mutable.size > 1) mutable.sortBy { it.lastModified() }
        for (f in mutable) {
            if (total <= TEMP_CACHE_LIMIT) break
            total -= f.length()
            f.delete()
        }
    }

    private fun defaultTags(path: String): TrackMetadataProvider.TagInfo {
        val title = displayNameFromPath(path)
        // Fallback values: title from the path, empty artist, album "—", zero duration and no
        // artwork.
        return TrackMetadataProvider.TagInfo(title, "", "—", 0L, null)
    }

    private fun displayNameFromPath(path: String): String {
        if (!path.startsWith("content://")) {
            val name = File(path).nameWithoutExtension
            return name.ifBlank { path }
        }
        // Content URIs are percent-encoded. For example, ".../primary%3AMusic%2FSong.flac" decodes
        // to ".../primary:Music/Song.flac", giving "Song".
        val decoded = try { java.net.URLDecoder.decode(path, "UTF-8") } catch (_: Exception) { path }
        val lastSegment = decoded.substringAfterLast('/')
        val nameWithoutExt = lastSegment.substringBeforeLast('.')
        // Falls back to the segment with its extension, then to the whole path, so the title is
        // never blank unless the path is.
        return nameWithoutExt.ifBlank { lastSegment }.ifBlank { path }
    }

    private fun TagReader.TagInfo.toProviderInfo() =
        TrackMetadataProvider.TagInfo(title, artist, album, durationMs, artworkUri)

    /**
     * The hex digest (32 characters) is used only to build stable file names from paths.
     */
    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val MAX_BYTES = 8L * 1024 * 1024
        // DSD metadata (ID3v2 with embedded artwork) lives at the end of the
        // file; only this many tail bytes are read.
        private const val MAX_BYTES_TAIL = 4L * 1024 * 1024
        private const val TEMP_CACHE_LIMIT = 64L * 1024 * 1024
        // First bytes of a WAV file we read up-front for chunk walking.
        private const val WAV_HEAD_WINDOW = 64L * 1024
        // Bound on how many chunks we inspect before giving up — guards
        // against files with a malformed RIFF chain.
        private const val WAV_MAX_CHUNKS = 64
        // Largest 'id3 ' chunk we'll accept for parsing.
        private const val WAV_ID3_MAX = 16L * 1024 * 1024
        // Formats that store metadata/art at the end of the file as
        // ID3v2. We go to (size - MAX_BYTES_TAIL) and read
        // only the last [MAX_BYTES_TAIL] bytes.
        private val DSD_EXTENSIONS = setOf("dsf", "dff")
    }

    private fun extensionOf(path: String): String {
        val actual = if (path.startsWith("content://")) {
            try { java.net.URLDecoder.decode(path, "UTF-8") } catch (_: Exception) { path }
        } else path
        // Returns "" when there is no dot. Lowercasing lets "DSF" match DSD_EXTENSIONS.
        return actual.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }
}
