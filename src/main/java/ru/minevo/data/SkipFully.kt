package ru.minevo.data

import java.io.EOFException
import java.io.InputStream

/**
 * Skips exactly [count] bytes of [input]. Streams that cannot seek may skip less than asked or
 * nothing at all, so a byte is read whenever skip makes no progress.
 * Throws [EOFException] when the stream ends first.
 */
fun skipFully(input: InputStream, count: Long) {
    var left = count
    while (left > 0L) {
        val skipped = input.skip(left)
        if (skipped > 0L) {
            left -= skipped
        } else if (input.read() < 0) {
            throw EOFException("Stream ended $left bytes before the offset")
        } else {
            left--
        }
    }
}
