/*
 * Builds the WAV bytes that the engine and diagnostics tests play: a 44-byte PCM header followed
 * by zeroed samples.
 */
package ru.minevo

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A silent 16-bit stereo WAV at 8000 Hz, [ms] long. */
fun silentWav(ms: Int): ByteArray {
    // The data size is frames per second times 4 bytes per frame (2 channels of 16 bits) times the
    // length in seconds. For example, 2000 ms gives 8000 * 4 * 2000 / 1000 = 64000 bytes.
    val data = 8000 * 4 * ms / 1000
    // The samples after the header are never written, so they stay zero, which is silence.
    val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size field is the file length minus 8, which is 36 header bytes plus the data.
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    // The fmt chunk declares PCM (1), 2 channels, 8000 Hz, a byte rate of 32000, a block align of
    // 4 and 16 bits per sample.
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(8000).putInt(8000 * 4).putShort(4).putShort(16)
    b.put("data".toByteArray()).putInt(data)
    return b.array()
}
