package ru.minevo.data.source

import android.os.SystemClock
import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.InputStream
import java.util.EnumSet
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.MusicSourceConfig

/**
 * Per-track SMB byte source for the engine. Keeps a streaming handle positioned at the
 * last read end so mostly-sequential reads avoid reopening + re-skipping. Re-acquires a
 * fresh pooled share from [smbPool] if it gets stale. Call [close] when done.
 */
class SmbRangeReader(
    private val smbPool: SmbConnectionPool,
    private val config: MusicSourceConfig.Smb,
    private val path: String,
) : AudioEngine.RangeReader {

    @Volatile private var smbShare: DiskShare? = null
    @Volatile private var smbStream: InputStream? = null
    @Volatile private var smbStreamPos: Long = 0L
    @Volatile private var smbLease: SmbConnectionPool.Acquired? = null
    /** Set once this reader is closed so a reacquire bails out instead of taking a fresh
     * pooled share. */
    @Volatile private var closed = false
    /** Bumped whenever the held share/stream is torn down; lets a readRange detect that a
     * concurrent close() or reacquire swapped state, so it stops instead of reading a
     * closed resource. */
    @Volatile private var generation = 0L
    /** Throttles reacquire retries so a flapping pool/lease table can't hot-spin close/acquire. */
    @Volatile private var lastReacquireAtMs = 0L

    @Synchronized
    fun open(): Boolean {
        // The new lease is taken before the old one is dropped, so a failed acquire returns false
        // and leaves any current share and lease untouched.
        val lease = smbPool.acquire(config) ?: return false
        // Any previous lease is released before the new one is stored, so a second open() never
        // holds two pooled shares.
        if (smbShare != null || smbLease != null) dropShare()
        // Clearing this after a close() lets ensureSmbReader reacquire again.
        closed = false
        smbShare = lease.share
        smbLease = lease
        return true
    }

    @Synchronized
    fun close() {
        closed = true
        dropShare()
    }

    @Synchronized
    private fun dropShare() {
        // Bumped first, so a readRange that captured the old value sees the change before it
        // touches the stream being closed.
        generation++
        runCatching { smbStream?.close() }
        smbStream = null
        smbStreamPos = 0L
        smbShare = null
        smbLease?.release()
        smbLease = null
    }

    /** Returns a live share, transparently reacquiring a fresh pooled one if it went stale,
     * with a bounded backoff between reacquire attempts. */
    @Synchronized
    private fun ensureSmbReader(): DiskShare? {
        // A connected share is returned at once, with no backoff wait.
        smbShare?.let { if (it.isConnected) return it }
        if (closed) return null
        if (smbShare != null) Log.w("EnginePlayer", "readRange: SMB share disconnected, reacquiring")
        dropShare()
        // With the 400 ms backoff, a previous attempt 150 ms ago sleeps 250 ms, and one 400 ms or
        // more ago does not sleep. The sleep runs while holding this lock.
        val wait = kReacquireBackoffMs - (android.os.SystemClock.elapsedRealtime() - lastReacquireAtMs)
        if (wait > 0) try { Thread.sleep(wait) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return null }
        // The time is stamped before acquiring, so a failed acquire still throttles the next
        // attempt.
        lastReacquireAtMs = android.os.SystemClock.elapsedRealtime()
        // On null the share stays null, and the next call tries again after the backoff.
        val lease = smbPool.acquire(config) ?: return null
        smbShare = lease.share
        smbLease = lease
        Log.d("EnginePlayer", "readRange: re-acquired SMB share (stale/closed)")
        return lease.share
    }

    /**
     * Sequential streaming reads: reuses a single handle positioned at the last read
     * end, so mostly-sequential reads avoid reopening + re-skipping the file. A backward
     * seek reopens the file; a small forward gap is skipped in place; a large forward
     * jump falls back to a one-shot positional read.
     */
    override fun readRange(offset: Long, length: Int, out: ByteArray): Int {
        return try {
            val share = ensureSmbReader() ?: return 0
            val gen = generation  // capture: a concurrent close() bumps this
            // The stream only moves forward, so a backward offset reopens at file offset 0 and the
            // gap code below then advances from 0.
            if (smbStream == null || offset < smbStreamPos) {
                synchronized(this) {
                    if (closed || generation != gen) return 0  // closed during reacquire
                    reopenFile(share, path)
                }
            }
            val stream = smbStream ?: return 0
            if (offset > smbStreamPos) {
                val gap = offset - smbStreamPos
                // Gaps up to 1,048,576 bytes are skipped through the buffered stream. Larger ones
                // open a handle at the target offset instead.
                if (gap > 1024L * 1024L) {
                    // Large forward jump: do the positional read in this same call rather
                    // than returning 0.
                    synchronized(this) {
                        if (closed || generation != gen) 0
                        else readSmbDirectAt(share, path, offset, out, length)
                    }
                } else {
                    // Skip the small forward gap in place; a short skip means the stream
                    // is unusable, so drop the share and return 0.
                    var remaining = gap
                    while (remaining > 0) {
                        val skipped = stream.skip(remaining)
                        if (skipped <= 0L) break
                        // close() may have torn down the stream mid-skip; bail with 0.
                        if (generation != gen) return 0
                        smbStreamPos += skipped
                        remaining -= skipped
                    }
                    // Leftover bytes mean the stream ended before reaching offset.
                    if (remaining > 0) {
                        Log.e("EnginePlayer", "readRange: skip failed pos=$smbStreamPos need=$offset")
                        dropShare()
                        return 0
                    }
                    var total = 0
                    while (total < length) {
                        val read = stream.read(out, total, length - total)
                        // EOF, or closed concurrently: stop without touching smbStreamPos
                        if (read <= 0 || generation != gen) break
                        total += read
                        smbStreamPos += read
                    }
                    total
                }
            } else {
                var total = 0
                while (total < length) {
                    val read = stream.read(out, total, length - total)
                    // EOF, or closed concurrently: stop without touching smbStreamPos
                    if (read <= 0 || generation != gen) break
                    total += read
                    smbStreamPos += read
                }
                total
            }
        } catch (e: Exception) {
            // Any failure drops the share and lease, so the next call reacquires through
            // ensureSmbReader.
            Log.e("EnginePlayer", "readRange error: ${e.message}")
            dropShare()
            0
        }
    }

    private fun reopenFile(share: DiskShare, path: String) {
        runCatching { smbStream?.close() }
        smbStream = null
        val file = share.openFile(
            path,
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        )
        // A new stream starts at file offset 0, and smbStreamPos is reset to match.
        smbStream = SmbPositionalStream(file, 0L)
        smbStreamPos = 0L
    }

    private fun readSmbDirectAt(
        share: DiskShare, path: String, offset: Long, out: ByteArray, length: Int,
    ): Int {
        // Fresh handle per read. If anything was read, the handle is kept as the current
        // sequential stream positioned after the data just returned. Open or read failure
        // returns 0.
        val file = try {
            share.openFile(
                path, EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null,
            )
        } catch (e: Exception) {
            Log.e("EnginePlayer", "readSmbDirectAt open failed: ${e.message}")
            return 0
        }
        return try {
            var total = 0
            // The scratch buffer is capped at 64 KiB. For example, length 200000 takes reads of
            // 65536, 65536, 65536 and 3392 bytes.
            val scratch = ByteArray(minOf(length, 64 * 1024))
            while (total < length) {
                val want = minOf(length - total, scratch.size)
                // The arguments are the file offset, then the buffer offset and byte count.
                val read = file.read(scratch, offset + total, 0, want)
                if (read <= 0) break  // EOF before filling the request (end of track)
                System.arraycopy(scratch, 0, out, total, read)
                total += read
            }
            if (total > 0) {
                runCatching { smbStream?.close() }
                // The handle now belongs to the new stream, which closes it, so it is not closed
                // here.
                smbStream = SmbPositionalStream(file, offset + total)
                smbStreamPos = offset + total
            } else {
                // If nothing was read, the existing sequential stream stays as it was.
                runCatching { file.close() }
            }
            total
        } catch (e: Exception) {
            runCatching { file.close() }
            Log.e("EnginePlayer", "readSmbDirectAt failed: ${e.message}")
            0
        }
    }

    /** Minimal buffered InputStream over an SMB File; lets readRange skip forward in place. */
    private class SmbPositionalStream(
        private val file: com.hierynomus.smbj.share.File,
        private val startOffset: Long,
    ) : InputStream() {
        /**
         * This is the file offset of the byte at bufStart, so the next fill reads from here.
         */
        private var pos: Long = startOffset
        /**
         * Each stream holds a 256 KiB buffer.
         */
        private val buf = ByteArray(256 * 1024)
        /** Set once a fill hits a read of <= 0 bytes; later fills then report no data
         * instead of retrying from the advanced [pos]. */
        private var eof = false
        private var bufStart = 0
        private var bufEnd = 0

        // Fills the buffer completely, or until EOF.
        private fun fill(): Boolean {
            // The buffer is refilled only once it has been fully consumed.
            if (bufStart < bufEnd) return true
            if (eof) return false
            var filled = 0
            while (filled < buf.size) {
                // The buffer is empty here, so pos is the file offset of buf[0] and pos + filled
                // is where the next chunk belongs.
                val n = file.read(buf, pos + filled, filled, buf.size - filled)
                if (n <= 0) { eof = true; break }
                filled += n
            }
            if (filled == 0) return false
            bufStart = 0
            bufEnd = filled
            return true
        }

        override fun read(): Int {
            if (!fill()) return -1
            val b = buf[bufStart++]
            pos++
            return b.toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            val avail = bufEnd - bufStart
            val n = minOf(len, avail)
            System.arraycopy(buf, bufStart, b, off, n)
            bufStart += n
            pos += n
            return n
        }

        /**
         * This counts only buffered bytes, not what is left in the file.
         */
        override fun available(): Int = bufEnd - bufStart

        override fun skip(n: Long): Long {
            var remaining = n
            while (remaining > 0) {
                if (bufStart < bufEnd) {
                    val inBuf = bufEnd - bufStart
                    // step is no more than inBuf, so the Int conversion cannot overflow.
                    val step = minOf(remaining, inBuf.toLong()).toInt()
                    bufStart += step
                    pos += step
                    remaining -= step
                } else if (!fill()) {
                    break
                }
            }
            // This is less than n only when EOF was reached first.
            return n - remaining
        }

        override fun close() {
            runCatching { file.close() }
        }
    }

    private companion object {
        const val kReacquireBackoffMs = 400L
    }
}
