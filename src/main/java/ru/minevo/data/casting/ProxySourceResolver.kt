/*
 * Turns a source id and path into a ProxySourceOpener whose open(offset) yields a ProxySource,
 * which is an InputStream starting at that byte offset plus the total size. SMB configs get an
 * SmbProxyStream over a file opened on a pooled connection, with the size taken from the browser.
 * Other configs go through the browser's openSource: local results are file descriptors positioned
 * by seeking, and stream results are advanced by skipping. The config is looked up once in
 * openerFor, while every open call opens a new stream. Whoever receives a ProxySource owns its
 * stream and must close it to free the descriptor or SMB lease.
 */
package ru.minevo.data.casting

import android.os.ParcelFileDescriptor
import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.EnumSet
import javax.inject.Inject
import javax.inject.Singleton
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.OpenedSource
import ru.minevo.data.skipFully
import ru.minevo.data.source.SmbConnectionPool

/**
 * Creates a [ProxySourceOpener] for a casting track from the source config looked up by its id.
 */
@Singleton
class ProxySourceResolver @Inject constructor(
    private val sourceRepository: MusicSourceRepository,
    private val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
) {
    /**
     * Returns an opener for [sourcePath] within the source [sourceId], or null if either is missing
     * or the source config is not found.
     */
    suspend fun openerFor(sourceId: String?, sourcePath: String?): ProxySourceOpener? {
        // A blank path is rejected like a missing one, so no opener is built for it.
        if (sourceId == null || sourcePath == null || sourcePath.isBlank()) return null
        val cfg = sourceRepository.getById(sourceId) ?: return null
        return when (cfg) {
            is MusicSourceConfig.Smb -> object : ProxySourceOpener {
                override suspend fun open(offsetBytes: Long) = openSmb(cfg, sourcePath, offsetBytes)
            }
            else -> object : ProxySourceOpener {
                override suspend fun open(offsetBytes: Long) = openBrowser(cfg, sourcePath, offsetBytes)
            }
        }
    }

    private suspend fun openSmb(cfg: MusicSourceConfig.Smb, sourcePath: String, offsetBytes: Long): ProxySource? {
        // The size is fetched before a connection is leased, so a failure here holds no lease.
        val size = sourceBrowser.openSize(cfg, sourcePath)
        if (size <= 0L) {
            Log.w(TAG, "openSmb: openSize failed for $sourcePath")
            return null
        }
        // A null lease gives a null result without touching the share.
        val leased = smbPool.acquire(cfg) ?: return null
        return try {
            // A null file from openFile makes the !! throw, so it takes the catch path below and
            // frees the lease.
            val smbFile: File = leased.share.openFile(
                sourcePath,
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                null,
            )!!
            // From here the stream owns both the file and the lease, and its close releases them.
            ProxySource(SmbProxyStream(smbFile, leased, offsetBytes, size), size)
        } catch (e: Exception) {
            Log.w(TAG, "openSmb failed: ${e.message}")
            // No stream owns the lease on failure, so it is returned to the pool here.
            leased.release()
            null
        }
    }

    private suspend fun openBrowser(
        cfg: MusicSourceConfig,
        sourcePath: String,
        offsetBytes: Long,
    ): ProxySource? {
        val open = sourceBrowser.openSource(cfg, sourcePath) ?: return null
        return when (open) {
            is OpenedSource.Local -> {
                val pfd = open.fdHolder as ParcelFileDescriptor
                val fis = FileInputStream(pfd.fileDescriptor)
                // Moving the channel also moves the stream, so reads start at offsetBytes.
                if (offsetBytes > 0) fis.channel.position(offsetBytes)
                ProxySource(
                    object : InputStream() {
                        override fun read(): Int = fis.read()
                        override fun read(b: ByteArray, off: Int, len: Int): Int = fis.read(b, off, len)
                        override fun skip(n: Long): Long = fis.skip(n)
                        override fun available(): Int = fis.available()
                        // Each close is guarded separately, so a failure closing the stream still
                        // closes the descriptor.
                        override fun close() {
                            runCatching { fis.close() }
                            runCatching { pfd.close() }
                        }
                    },
                    open.size,
                )
            }
            is OpenedSource.Stream -> {
                val input = open.streamHolder as InputStream
                try {
                    // A plain stream cannot seek, so bytes up to the offset are read and
                    // discarded.
                    skipFully(input, offsetBytes)
                } catch (e: Exception) {
                    // The stream is closed before the error is rethrown, because no ProxySource
                    // will exist to close it.
                    runCatching { input.close() }
                    throw e
                }
                ProxySource(input, open.size)
            }
        }
    }

    private companion object {
        const val TAG = "ProxySourceResolver"
    }
}
