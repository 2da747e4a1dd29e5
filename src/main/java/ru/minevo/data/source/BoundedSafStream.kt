/*
 * Wraps an InputStream and signals end of stream once a byte budget is spent; both read overloads
 * draw down one shared remaining counter.
 */
package ru.minevo.data.source

import java.io.InputStream

/** Caps reads from a SAF stream at [maxBytes] bytes. */
internal class BoundedSafStream(
    private val delegate: InputStream,
    maxBytes: Long,
) : InputStream() {
    private var remaining = maxBytes

    override fun read(): Int {
        if (remaining <= 0L) return -1
        return delegate.read().also { if (it >= 0) remaining-- }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0L) return -1
        // Clamping len to remaining keeps toInt in range: with len 8192 and remaining 100, at most
        // 100 bytes are requested.
        val toRead = minOf(len.toLong(), remaining).toInt()
        return delegate.read(b, off, toRead).also { if (it > 0) remaining -= it.toLong() }
    }

    override fun close() {
        delegate.close()
    }
}
