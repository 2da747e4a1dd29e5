package ru.minevo.data.dlna

import android.util.Log

import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import ru.minevo.audioengine.AudioEngine

/**
 * Читает байты произвольного диапазона по HTTP Range.
 *
 * Оптимизация: вместо открытия нового соединения на каждый readRange() вызов,
 * текущее соединение переиспользуется пока запрошенный offset находится
 * менее чем в RECONNECT_THRESHOLD байт впереди от текущей позиции —
 * мелкие пропуски дочитываются и отбрасываются напрямую.
 */
class DlnaRangeReader(
    private val url: String,
    private val client: OkHttpClient,
) : AudioEngine.RangeReader {

    private var stream: InputStream? = null
    private var response: Response? = null
    /** Текущая позиция в байтах открытого потока. */
    private var streamPos = 0L

    /**
     * Returns the number of bytes copied into out. This is 0 for length <= 0, on any error, or
     * when no stream could be opened, and it can be short at end of stream. After an error the
     * stream is closed, so the next call reconnects.
     */
    override fun readRange(offset: Long, length: Int, out: ByteArray): Int {
        if (length <= 0) return 0
        return try {
            ensureStreamAt(offset)
            val s = stream ?: return 0
            var read = 0
            while (read < length) {
                val n = s.read(out, read, length - read)
                if (n <= 0) break
                read += n
                streamPos += n
            }
            read
        } catch (e: Exception) {
            Log.w(TAG, "readRange error: offset=$offset length=$length — ${e.message}")
            closeStream()
            0
        }
    }

    fun close() = closeStream()

    private fun ensureStreamAt(offset: Long) {
        // Уже в нужной позиции — ничего не делаем
        if (stream != null && streamPos == offset) return

        // Небольшой пропуск вперёд — дочитываем и отбрасываем
        if (stream != null && offset > streamPos && offset - streamPos < RECONNECT_THRESHOLD) {
            skipTo(offset)
            // Если дочитали — выходим
            if (streamPos == offset) return
        }

        // Переоткрываем соединение с нужного offset
        openStream(offset)
    }

    private fun openStream(offset: Long) {
        closeStream()
        try {
            val rb = Request.Builder()
                .url(url)
                .header("User-Agent", "Minevo/1.0 (Android)")
            // At offset 0 no Range header is sent and the whole resource is requested.
            if (offset > 0) rb.header("Range", "bytes=$offset-")

            val resp = client.newCall(rb.build()).execute()
            // Any 2xx is accepted, including 206 Partial Content. On failure the stream stays
            // null.
            if (!resp.isSuccessful && resp.code != 206) {
                Log.w(TAG, "openStream: HTTP ${resp.code} offset=$offset")
                resp.close()
                return
            }
            response = resp
            stream = resp.body?.byteStream()
            // Без 206 сервер отдаёт ресурс с начала — дочитываем до offset
            streamPos = if (offset > 0 && resp.code != 206) 0L else offset
            Log.d(TAG, "openStream: offset=$offset code=${resp.code}")
            if (streamPos != offset) {
                skipTo(offset)
                if (streamPos != offset) closeStream()
            }
        } catch (e: Exception) {
            Log.w(TAG, "openStream error: offset=$offset — ${e.message}")
            closeStream()
        }
    }

    /** Reads forward in the open stream up to [offset]; stops short at end of stream. */
    private fun skipTo(offset: Long) {
        val s = stream ?: return
        var toSkip = offset - streamPos
        while (toSkip > 0) {
            // skip() may return 0 before end of stream, so the loop falls back to reading into
            // a scratch buffer of at most 64 KiB.
            val skipped = s.skip(toSkip)
            if (skipped > 0) {
                toSkip -= skipped
                streamPos += skipped
            } else {
                // skip() не сработал — читаем в буфер
                val buf = ByteArray(minOf(toSkip, SKIP_BUF_SIZE).toInt())
                val n = s.read(buf)
                if (n <= 0) break
                toSkip -= n
                streamPos += n
            }
        }
    }

    private fun closeStream() {
        stream?.runCatching { close() }
        stream = null
        response?.runCatching { close() }
        response = null
        // Positions are meaningful only while stream is non-null; ensureStreamAt checks that
        // first.
        streamPos = 0L
    }

    companion object {
        private const val TAG = "DlnaRangeReader"
        /** Пропускаем до этого объёма через дочитывание вместо переподключения. */
        private const val RECONNECT_THRESHOLD = 1L * 1024 * 1024  // 1 МБ
        private const val SKIP_BUF_SIZE = 65536L

        /**
         * Достать Content-Length заранее через HEAD. При ошибке или
         * отсутствии заголовка возвращает -1 (неизвестно).
         */
        fun fetchContentLength(url: String, client: OkHttpClient): Long {
            return try {
                val req = Request.Builder()
                    .url(url)
                    .head()
                    .header("User-Agent", "Minevo/1.0 (Android)")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "HEAD failed: HTTP ${resp.code} url=$url")
                        return -1L
                    }
                    // A missing or non-numeric Content-Length also yields -1.
                    val len = resp.header("Content-Length")?.toLongOrNull() ?: -1L
                    Log.i(TAG, "HEAD ok: Content-Length=$len url=$url")
                    len
                }
            } catch (e: Exception) {
                Log.w(TAG, "HEAD error: ${e.message} url=$url")
                -1L
            }
        }
    }
}
