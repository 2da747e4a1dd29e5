package ru.minevo.ui.favorites

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.RangeReader
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.SacdMetadataResult

/**
 * Сканирует SACD-образ и извлекает метаданные.
 */
@Singleton
class SacdMetadataScanner @Inject constructor(
    private val provider: SacdMetadataProvider,
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    @ApplicationContext private val appContext: Context
) {
    suspend fun scanAndUpdate(disc: FavoriteDisc): FavoriteDisc = withContext(Dispatchers.IO) {
        // A disc that already has an album title counts as scanned and is returned untouched, so
        // repeated calls do not re-read the image.
        if (disc.albumTitle != null) return@withContext disc

        // sourcePath takes priority over path. The extension check ignores case, so "Album.ISO"
        // passes.
        val path = disc.sourcePath ?: disc.path
        if (!path.endsWith(".iso", ignoreCase = true)) return@withContext disc

        val sourceKind = disc.sourceKind
        android.util.Log.d("SacdScanner", "scanning: path=$path sourceKind=$sourceKind")

        try {
            // SMB и SAF (content://) — через range-reader
            // остальные — напрямую по пути
            val meta = when {
                // readFromRange uses disc.sourcePath rather than this combined path, so an SMB
                // disc without a sourcePath gets no metadata.
                sourceKind == "SMB" || path.startsWith("content://") -> readFromRange(disc)
                else -> provider.readSacdMetadata(path)
            }

            if (meta == null) {
                android.util.Log.w("SacdScanner", "readSacdMetadata returned null for: $path")
                return@withContext disc
            }

            android.util.Log.d("SacdScanner", "success: '${meta.albumArtist} - ${meta.albumTitle}' tracks=${meta.tracks.size}")

            // Ищем обложку рядом с ISO
            val artUri = findArtwork(disc)

            // Blank title or artist become null, and empty track lists become null while
            // trackCount stays 0. A null title means the disc will be scanned again on the next
            // call.
            disc.copy(
                albumTitle = meta.albumTitle.takeIf { it.isNotBlank() },
                albumArtist = meta.albumArtist.takeIf { it.isNotBlank() },
                trackCount = meta.tracks.size,
                trackTitles = meta.tracks.map { it.title }.takeIf { it.isNotEmpty() },
                trackDurationsMs = meta.tracks.map { it.durationMs }.takeIf { it.isNotEmpty() },
                artworkPath = artUri?.toString()
            )
        } catch (e: Exception) {
            // Exceptions are logged and absorbed, and the caller receives the original disc.
            android.util.Log.w("SacdScanner", "scan failed: ${e.message}", e)
            disc
        }
    }

    /**
     * Читает SACD-метаданные через range-reader для SMB и SAF источников.
     * Использует openRange (seek+read).
     */
    private suspend fun readFromRange(disc: FavoriteDisc): SacdMetadataResult? {
        // A missing source id, stored config or sourcePath returns null, which scanAndUpdate
        // treats as no metadata.
        val sourceId = disc.sourceId ?: return null
        val config   = sourceRepository.getById(sourceId) ?: return null
        val path     = disc.sourcePath ?: return null

        val fileSize = sourceBrowser.openSize(config, path)
        // A size of zero or less is treated as a failure to open the file.
        if (fileSize <= 0L) {
            android.util.Log.w("SacdScanner", "SMB openSize failed for $path")
            return null
        }

        android.util.Log.d("SacdScanner", "SMB scan by range: path=$path size=$fileSize")

        // Each read opens a new range on the source and blocks with runBlocking, because the
        // callback is synchronous. The loop continues because one read may return fewer bytes than
        // requested: asking for 2048 may return 1460 and then 588. The result is the number of
        // bytes actually filled, which can be short at end of stream, or 0 if the range cannot be
        // opened.
        val rangeReader = RangeReader { offset, length, buffer ->
            val rangeFile = runBlocking { sourceBrowser.openRange(config, path, offset, length.toLong()) }
                ?: return@RangeReader 0
            val stream = rangeFile.streamHolder as InputStream
            try {
                var total = 0
                while (total < length) {
                    val n = stream.read(buffer, total, length - total)
                    if (n <= 0) break
                    total += n
                }
                total
            } catch (e: Exception) {
                android.util.Log.w("SacdScanner", "range read failed at $offset: ${e.message}")
                0
            } finally {
                // The stream is closed after every read, whether it succeeded or failed.
                stream.close()
            }
        }

        return provider.readSacdMetadataRange(rangeReader, fileSize)
    }

    /**
     * Ищет обложку рядом с ISO файлом.
     * Для content:// (SAF) родительская папка вычисляется через DocumentsContract.
     */
    private suspend fun findArtwork(disc: FavoriteDisc): Uri? {
        val sourceId = disc.sourceId ?: return null
        val path     = disc.sourcePath ?: return null

        // Проверяем кэш
        val cacheFile = java.io.File(appContext.cacheDir, "art_${path.hashCode()}.jpg")
        // A non-empty cached file is reused without contacting the source; an empty file is
        // treated as absent.
        if (cacheFile.exists() && cacheFile.length() > 0) return Uri.fromFile(cacheFile)

        return try {
            val config = sourceRepository.getById(sourceId) ?: return null

            // Non-SAF paths are cut at the last backslash: "share\music\album.iso" gives
            // "share\music", and a path with no backslash gives "".
            val parentPath = when {
                path.startsWith("content://") -> {
                    val uri = android.net.Uri.parse(path)
                    // documentId = "tree/path/album.iso", берём parent
                    // Если слеша нет — берём корень дерева
                    runCatching {
                        val docId     = android.provider.DocumentsContract.getDocumentId(uri)
                        val treeDocId = android.provider.DocumentsContract.getTreeDocumentId(uri)
                        val lastSlash = docId.lastIndexOf('/')
                        // "tree/path/album.iso" gives the parent "tree/path". With no slash, or a
                        // slash only at index 0, the tree root is used. Any error in these SAF
                        // calls produces an empty parent path.
                        val parentDocId = if (lastSlash > 0) docId.substring(0, lastSlash) else treeDocId
                        val parentUri = android.provider.DocumentsContract
                            .buildDocumentUriUsingTree(uri, parentDocId)
                        parentUri.toString()
                    }.getOrNull() ?: ""
                }
                else -> path.substringBeforeLast('\\', "")
            }

            android.util.Log.d("SacdScanner", "looking for artwork in: '$parentPath'")
            val result = sourceBrowser.findFolderArtwork(config, parentPath)
            if (result == null) {
                android.util.Log.d("SacdScanner", "no artwork found in '$parentPath'")
                return null
            }
            val (name, bytes) = result
            android.util.Log.d("SacdScanner", "artwork found: $name (${bytes.size} bytes)")
            // The bytes are saved so the next call hits the cache check above. The returned Uri
            // points to this local copy, not to the source.
            cacheFile.writeBytes(bytes)
            Uri.fromFile(cacheFile)
        } catch (e: Exception) {
            android.util.Log.w("SacdScanner", "artwork search failed: ${e.message}")
            null
        }
    }
}
