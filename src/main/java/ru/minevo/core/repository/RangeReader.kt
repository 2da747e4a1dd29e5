package ru.minevo.core.repository

import java.io.IOException

fun interface RangeReader {
    /**
     * Fills out from offset and returns the byte count, or throws IOException.
     */
    @Throws(IOException::class)
    fun readRange(offset: Long, length: Int, out: ByteArray): Int   // number of bytes read
}
