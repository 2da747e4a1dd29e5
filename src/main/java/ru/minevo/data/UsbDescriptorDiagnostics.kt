/*
 * Keeps a summary of only the latest USB byte dump: record hashes the full blob with SHA-256,
 * hex-encodes at most its first MAX_PREVIEW_BYTES bytes and replaces any earlier entry, while
 * snapshot returns that entry, or null before the first record.
 */
package ru.minevo.data

import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * In-memory holder последнего USB-дампа.
 */
@Singleton
class UsbDescriptorDiagnostics @Inject constructor() {

    /**
     * Volatile so that snapshot on another thread sees the newest entry, since record swaps in a
     * whole new object.
     */
    @Volatile
    private var last: DumpInfo? = null

    fun record(blob: ByteArray, source: String, activeConfig: Int) {
        // A 3000-byte blob gives a 1024-byte preview with truncated true, and an empty blob gives
        // an empty preview with truncated false.
        val previewLen = minOf(blob.size, MAX_PREVIEW_BYTES)
        last = DumpInfo(
            source = source,
            activeConfig = activeConfig,
            sizeBytes = blob.size,
            sha256 = sha256(blob),
            previewHex = blob.toHex(previewLen),
            truncated = blob.size > previewLen,
            recordedAtMs = System.currentTimeMillis(),
        )
    }

    fun snapshot(): DumpInfo? = last

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun ByteArray.toHex(length: Int): String {
        val sb = StringBuilder(length * 2)
        for (i in 0 until length) {
            sb.append("%02x".format(this[i]))
        }
        return sb.toString()
    }

    data class DumpInfo(
        val source: String,
        val activeConfig: Int,
        val sizeBytes: Int,
        val sha256: String,
        val previewHex: String,
        val truncated: Boolean,
        val recordedAtMs: Long,
    )

    companion object {
        const val MAX_PREVIEW_BYTES = 1024
    }
}
