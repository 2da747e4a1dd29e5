package ru.minevo.data.source

import java.io.InputStream

/**
 * A stream read from an SMB file. Closing it closes [delegate] and then runs [onClose] once, which
 * closes the file and hands the pooled connection back.
 */
internal class SmbInputStream(
    private val delegate: InputStream,
    private val onClose: () -> Unit,
) : InputStream() {
    private var closed = false

    override fun read(): Int = delegate.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = delegate.read(b, off, len)

    override fun skip(n: Long): Long = delegate.skip(n)

    override fun available(): Int = delegate.available()

    override fun close() {
        if (closed) return
        closed = true
        try {
            delegate.close()
        } finally {
            onClose()
        }
    }
}
