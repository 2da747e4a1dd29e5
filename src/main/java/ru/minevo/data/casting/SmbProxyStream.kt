package ru.minevo.data.casting

import com.hierynomus.smbj.share.File
import java.io.InputStream
import ru.minevo.data.source.SmbConnectionPool

/**
 * [InputStream] over an open SMB file used by the cast proxy server.
 *
 * Keeps a **64 KiB read-ahead window** and refills it via SMB reads of up to the same size.
 *
 * Stateful ([pos]/[bufStart]/[bufEnd]) — not thread-safe. [close] closes the SMB file and
 * releases the lease.
 */
internal class SmbProxyStream(
    private val file: File,
    private val lease: SmbConnectionPool.Acquired,
    startOffset: Long,
    private val eofSize: Long,
) : InputStream() {
    private var pos = startOffset
    private val buf = ByteArray(65_536)
    private var bufStart = 0
    private var bufEnd = 0
    private var eof = false

    /** Refill the buffer from [pos]. Returns false at EOF. */
    private fun fill(): Boolean {
        // If unread bytes remain in the buffer, no SMB read is done.
        if (bufStart < bufEnd) return true
        if (eof) return false
        var filled = 0
        // Reads stop at eofSize even if the server has more data. For example, pos=100 and
        // eofSize=150 give want=50.
        while (filled < buf.size && pos + filled < eofSize) {
            // Cap in Long first so remaining sizes above Int.MAX_VALUE don't wrap negative
            val want = minOf((buf.size - filled).toLong(), eofSize - (pos + filled)).toInt()
            val n = file.read(buf, pos + filled, filled, want)
            // A short or empty read ends the stream once the buffer drains.
            if (n <= 0) {
                eof = true
                break
            }
            filled += n
        }
        if (filled == 0) return false
        bufStart = 0
        bufEnd = filled
        return true
    }

    override fun read(): Int {
        if (!fill()) return -1
        val b = buf[bufStart++].toInt() and 0xFF
        // pos always equals the file offset of the byte at bufStart.
        pos++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        // This can return fewer than len bytes. Callers must loop for more.
        val n = minOf(len, bufEnd - bufStart)
        System.arraycopy(buf, bufStart, b, off, n)
        bufStart += n
        pos += n
        return n
    }

    override fun close() {
        runCatching { file.close() }
        // The lease is released even if closing the file fails.
        lease.release()
    }
}
