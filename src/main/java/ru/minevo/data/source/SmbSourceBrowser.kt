/*
 * Serves SMB music sources through the MusicSourceBrowser contract: listing folders, reading file
 * sizes, opening whole-file or ranged streams, reading small files and choosing folder artwork,
 * all on the IO dispatcher. Each public method first narrows the config to MusicSourceConfig.Smb
 * and returns null or -1 for any other kind. It then borrows a share from SmbConnectionPool, which
 * must be released exactly once. Short calls release in a finally block. The stream methods hand
 * the release to the SmbInputStream close callback, so the pooled share stays held until the
 * caller closes the stream. Most failure paths invalidate the pooled connection when it was reused
 * or when isSessionOrTransportError accepts the error.
 */
package ru.minevo.data.source

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.transport.TransportException
import com.hierynomus.smbj.share.DiskShare
import java.io.IOException
import java.util.EnumSet
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderArtwork
import ru.minevo.core.repository.FolderEntry
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.OpenedSource
import ru.minevo.core.repository.StreamRange
import ru.minevo.data.skipFully

/**
 * [MusicSourceBrowser] для SMB. SMB-специфичные вызовы `smbj` изолированы здесь.
 * Все вызовы блокирующие — выполняются на IO-диспетчере.
 */
@Singleton
class SmbSourceBrowser @Inject constructor(
    private val connectionPool: SmbConnectionPool,
) : MusicSourceBrowser {

    override suspend fun listFolder(
        config: MusicSourceConfig,
        path: String?,
    ): FolderListing? = withContext(Dispatchers.IO) {
        val smb = config as? MusicSourceConfig.Smb ?: return@withContext null
        // A null path means the configured root, so the first listing starts at smb.path.
        val relPath = path ?: smb.path
        // A null from the pool ends the call before the try block, so nothing needs releasing.
        val acquired = connectionPool.acquireInfo(smb) ?: return@withContext null
        try {
            listDirectory(acquired.share, relPath, smb, acquired.reused)
        } catch (e: Exception) {
            // Only errors thrown outside share.list reach this catch, because listDirectory
            // handles listing failures itself and turns them into null.
            if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
            null
        } finally {
            acquired.release()
        }
    }

    /**
     * Returns the end-of-file value in bytes, or -1 for a non-SMB config, no pooled share, an open
     * failure or unreadable file information; use closes the handle before the finally block
     * releases the share.
     */
    override suspend fun openSize(config: MusicSourceConfig, path: String): Long =
        withContext(Dispatchers.IO) {
            val smb = config as? MusicSourceConfig.Smb ?: return@withContext -1L
            val acquired = connectionPool.acquireInfo(smb) ?: return@withContext -1L
            try {
                EnumSet.of(AccessMask.GENERIC_READ).let { mask ->
                    acquired.share.openFile(
                        path,
                        mask,
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        null,
                    )
                }.use { file ->
                    runCatching { file.fileInformation.standardInformation.endOfFile }
                        .getOrDefault(-1L)
                }
            } catch (e: Exception) {
                if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
                -1L
            } finally {
                acquired.release()
            }
        }

    /**
     * On success the share is not released here: ownership passes to the returned stream, whose
     * close callback closes the file first and then releases the share.
     */
    override suspend fun openSource(config: MusicSourceConfig, path: String): OpenedSource? {
        return withContext(Dispatchers.IO) {
            val smb = config as? MusicSourceConfig.Smb ?: return@withContext null
            val acquired = connectionPool.acquire(smb) ?: return@withContext null
            val file = try {
                val mask = EnumSet.of(AccessMask.GENERIC_READ)
                acquired.share.openFile(
                    path,
                    mask,
                    null,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN,
                    null,
                )
            } catch (e: Exception) {
                // The release sits in this catch rather than in a finally block, because on
                // success the share must stay held for the stream.
                if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
                acquired.release()
                return@withContext null
            }
            // A failed information query gives a size of -1 instead of failing the open, so the
            // caller still gets a stream, just of unknown length.
            val size = runCatching { file.fileInformation.standardInformation.endOfFile }
                .getOrDefault(-1L)
            try {
                val input = file.inputStream
                // This callback is the only release on the success path; if the caller never
                // closes the stream, the share is never returned to the pool.
                val stream = SmbInputStream(input) {
                    runCatching { file.close() } // порядок: сначала файл, потом возврат в пул
                    acquired.release()
                }
                OpenedSource.Stream(stream, size)
            } catch (e: Exception) {
                runCatching { file.close() }
                acquired.release()
                null
            }
        }
    }

    /**
     * A negative length means reading to the end of the file.
     */
    override suspend fun openRange(
        config: MusicSourceConfig,
        path: String,
        offset: Long,
        length: Long,
    ): StreamRange? {
        return withContext(Dispatchers.IO) {
            val smb = config as? MusicSourceConfig.Smb ?: return@withContext null
            val acquired = connectionPool.acquire(smb) ?: return@withContext null
            val file = try {
                val mask = EnumSet.of(AccessMask.GENERIC_READ)
                acquired.share.openFile(
                    path,
                    mask,
                    null,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN,
                    null,
                )
            } catch (e: Exception) {
                if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
                acquired.release()
                return@withContext null
            }
            val fileSize = runCatching { file.fileInformation.standardInformation.endOfFile }
                .getOrDefault(-1L)
            // Размер неизвестен (-1) или offset вне файла — диапазон не открываем.
            val remaining = if (fileSize < 0L || offset < 0L || offset >= fileSize) {
                // A zero-byte file always ends here, because every non-negative offset is at or
                // past its size.
                runCatching { file.close() }
                acquired.release()
                return@withContext null
            } else if (length < 0L) {
                fileSize - offset
            } else {
                // Example: with fileSize 1000 and offset 200, a length of 500 gives 500, a length
                // of 900 is clipped to 800, and a length of -1 gives 800.
                minOf(length, fileSize - offset)
            }
            try {
                val input = file.inputStream
                // Поток читается с начала — пропускаем до offset последовательным чтением.
                skipFully(input, offset)
                // The wrapper gets remaining as its limit, which matches the length reported in
                // StreamRange.
                val bounded = BoundedInputStream(input, remaining)
                StreamRange(
                    SmbInputStream(bounded) {
                        runCatching { file.close() }
                        acquired.release()
                    },
                    length = remaining,
                )
            } catch (e: Exception) {
                // skipFully runs inside this try, so a network failure while skipping to the
                // offset lands here and can invalidate the connection.
                if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
                runCatching { file.close() }
                acquired.release()
                null
            }
        }
    }

    /**
     * Вызов к SmbShare из пула: при ошибках инвалидирует соединение.
     * Блокирует — вызывать только на IO-диспетчере.
     */
    private fun <T> withSmbShare(
        smb: MusicSourceConfig.Smb,
        block: (DiskShare, reused: Boolean) -> T,
    ): T? {
        val acquired = connectionPool.acquireInfo(smb) ?: return null
        return try {
            // block receives the reused flag so it can apply the same invalidation rule to errors
            // it catches itself, as listDirectory does.
            block(acquired.share, acquired.reused)
        } catch (e: Exception) {
            // Инвалидировать при любой ошибке из сохранённой сессии или при ошибках
            // сессии/транспорта. Свежие сессии с SMBApiException не инвалидируются.
            if (acquired.reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
            null
        } finally {
            acquired.release()
        }
    }

    /**
     * Reads the whole file into memory. Any failure returns null and leaves the pooled connection
     * valid.
     */
    override suspend fun readSmallFile(config: MusicSourceConfig, path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            val smb = config as? MusicSourceConfig.Smb ?: return@withContext null
            val acquired = connectionPool.acquire(smb) ?: return@withContext null
            try {
                acquired.share.openFile(
                    path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN, null,
                ).use { file -> file.inputStream.use { it.readBytes() } }
            } catch (_: Exception) {
                null
            } finally {
                acquired.release()
            }
        }

    /**
     * Returns the artwork file name with its bytes. It returns null when no candidate exists, when
     * the chosen file is empty, or when any step fails.
     */
    override suspend fun findFolderArtwork(
        config: MusicSourceConfig,
        folderPath: String,
    ): Pair<String, ByteArray>? = withContext(Dispatchers.IO) {
        val smb = config as? MusicSourceConfig.Smb ?: return@withContext null
        val acquired = connectionPool.acquire(smb) ?: return@withContext null
        try {
            // Candidates are non-folder entries that FolderArtwork.matches accepts, ordered by
            // FolderArtwork.priority so the lowest value comes first.
            val entries = acquired.share.list(folderPath)
                .filter { it.fileName != "." && it.fileName != ".." }
                .filterNot { it.fileAttributes.toLong() and FILE_ATTRIBUTE_DIRECTORY_BIT != 0L }
                .filter { FolderArtwork.matches(it.fileName) }
                .sortedBy { FolderArtwork.priority(it.fileName) }
            val best = entries.firstOrNull() ?: return@withContext null
            val fullPath = joinPath(folderPath, best.fileName)
            val bytes = acquired.share.openFile(
                fullPath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN, null,
            ).use { file -> file.inputStream.use { it.readBytes() } }
            // Only the best candidate is read; if it is empty the result is null, and the next
            // candidate is not tried.
            if (bytes.isEmpty()) null else best.fileName to bytes
        } catch (_: Exception) {
            null
        } finally {
            acquired.release()
        }
    }

    private fun listDirectory(
        share: DiskShare,
        relPath: String,
        smb: MusicSourceConfig.Smb,
        reused: Boolean,
    ): FolderListing? {
        // Listing failures are handled here so the caller gets null, and a reused or broken
        // connection is invalidated.
        val children = try {
            share.list(relPath)
        } catch (e: Exception) {
            if (reused || isSessionOrTransportError(e)) connectionPool.invalidate(smb)
            return null
        }

        val folders = ArrayList<FolderEntry>()
        val files = ArrayList<AudioEntry>()
        var folderArtworkPath: String? = null
        // Lower priority values win. Starting at Int.MAX_VALUE lets the first match take the slot,
        // and because the test is strict, a tie keeps the earlier entry.
        var artworkPriority = Int.MAX_VALUE
        for (entry in children) {
            val name = entry.fileName
            if (name == "." || name == "..") continue
            // The attribute bit is tested as a mask; when it is set the entry counts as a folder
            // whatever its name.
            val isDir = entry.fileAttributes.toLong() and FILE_ATTRIBUTE_DIRECTORY_BIT != 0L
            val childPath = joinPath(relPath, name)
            when {
                isDir -> folders += FolderEntry(path = childPath, name = name)
                // For audio entries the name drops only the last extension, so "a.b.flac" becomes
                // "a.b". A name with no dot keeps itself and gets an empty extension.
                name.isAudio() -> files += AudioEntry(
                    path = childPath,
                    name = name.substringBeforeLast('.', name),
                    format = AudioFormat.fromExtension(name),
                    sizeBytes = entry.endOfFile,
                    extension = name.substringAfterLast('.', "").lowercase(),
                )

                // when takes the first true branch, so only entries that are neither folders nor
                // audio compete for artwork.
                FolderArtwork.matches(name) -> {
                    val priority = FolderArtwork.priority(name)
                    if (priority < artworkPriority) {
                        artworkPriority = priority
                        folderArtworkPath = childPath
                    }
                }
            }
        }

        // Не позволяем просматривать выше корня, заданного в конфигурации источника.
        val atRoot = relPath.isBlank() || relPath == smb.path
        // Example: "Music\Rock" is shown as "Rock". A path ending in a backslash yields a blank
        // name, so the source display name is used instead.
        val displayName = if (atRoot) smb.displayName else relPath.substringAfterLast('\\')
            .ifBlank { smb.displayName }

        return FolderListing(
            path = relPath,
            name = displayName,
            folders = folders.sortedBy { it.name.lowercase() },
            files = files.sortedBy { it.name.lowercase() },
            canGoUp = !atRoot,
            parent = if (atRoot) null else relPath.substringBeforeLast('\\', "").ifBlank { null },
            artworkPath = folderArtworkPath,
        )
    }

    private fun String.isAudio(): Boolean {
        val ext = substringAfterLast('.', "").lowercase()
        // The extension check ignores case, and "cue" is accepted alongside
        // AudioFormat.supportedExtensions.
        return ext in AudioFormat.supportedExtensions || ext == "cue"
    }

    /**
     * Присоединить имя к пути папки через обратный слэш, если путь папки
     * им ещё не оканчивается. Пустой путь папки — возвращается само имя.
     */
    private fun joinPath(parent: String, child: String): String = when {
        // Examples: ("", "a.mp3") gives "a.mp3", ("Music\", "a") gives "Music\a", and ("Music",
        // "a") gives "Music\a".
        parent.isBlank() -> child
        parent.endsWith('\\') -> parent + child
        else -> "$parent\\$child"
    }

    /**
     * Ошибки сессии/транспорта → соединение в пуле инвалидируется.
     * [SMBApiException] — ошибка уровня операции, а не сессии.
     */
    private fun isSessionOrTransportError(e: Throwable): Boolean = when (e) {
        is SMBApiException -> false
        is TransportException -> true
        is IOException -> true
        else -> false
    }

    companion object {
        /**
         * Tested against fileAttributes in listDirectory and findFolderArtwork to tell folders
         * from files.
         */
        private const val FILE_ATTRIBUTE_DIRECTORY_BIT: Long = 0x10L
    }
}
