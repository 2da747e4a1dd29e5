/*
 * Stops reads at a byte budget: once remaining reaches 0, both read methods return -1 without
 * touching delegate.
 */
package ru.minevo.data.source

import java.io.InputStream

/** Ends [delegate] after [maxBytes] bytes; closing closes [delegate]. */
internal class BoundedInputStream(
    private val delegate: InputStream,
    maxBytes: Long,
) : InputStream() {
    private var remaining = maxBytes

    override fun read(): Int {
        if (remaining <= 0L) return -1
        // An end of stream from delegate leaves remaining unchanged.
        return delegate.read().also { if (it >= 0) remaining-- }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (remaining <= 0L) return -1
        // Example: with len 8192 and 100 bytes remaining, delegate is asked for only 100.
        val toRead = minOf(len.toLong(), remaining).toInt()
        return delegate.read(b, off, toRead).also { if (it > 0) remaining -= it }
    }

    override fun close() {
        delegate.close()
    }
}
