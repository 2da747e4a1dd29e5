package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.ResponseBody
import ru.minevo.core.model.RadioStation

/**
 * Открывает ICY-поток радиостанции и ждёт, пока writer-корутина не допишет поток.
 *
 * Поток:
 *  1. OkHttp GET с заголовком `Icy-MetaData: 1`
 *  2. Чтение `icy-metaint` из ответа
 *  3. [ParcelFileDescriptor.createPipe] — живая труба OkHttp→native без файла
 *  4. Writer-корутина пишет тело ответа в write-конец
 *  5. [engine.setSourceFd] с read-концом
 *  6. Результат передаётся на Main
 *  7. Ожидание завершения writer
 *  8. При ошибке — сброс состояния на Main
 */
internal suspend fun EnginePlayerAdapter.runRadioStation(station: RadioStation) {
    try {
        // ── 1. OkHttp GET ────────────────────────────────────────────────────
        val request = Request.Builder()
            .url(station.streamUrl)
            .header("Icy-MetaData", "1")
            .header("User-Agent", "Minevo/1.0 (Android)")
            .build()

        Log.d("EnginePlayer", "radio: connecting ${station.streamUrl}")
        val response = streamClient.newCall(request).execute()
        // Kept on the adapter while the stream is live; each early exit below clears it again.
        currentRadioOkHttpResponse = response

        // Проверка HTTP-статуса ответа
        if (!response.isSuccessful) {
            Log.e("EnginePlayer", "radio: HTTP ${response.code}")
            response.close()
            currentRadioOkHttpResponse = null
            isSourceOpening = false
            withContext(Dispatchers.Main) { PlaybackStateResetLaunch(this@runRadioStation).run(this) }
            return
        }

        // ── 2. icy-metaint ───────────────────────────────────────────────────
        val metaInt = response.header("icy-metaint")?.toIntOrNull()
        // metaInt is null when the header is missing or not an integer, and is passed to the
        // writer as is.
        Log.d("EnginePlayer", "radio: connected, icy-metaint=$metaInt")

        // ── 3. Создаём pipe: write-конец (OkHttp) → read-конец (native) ──────
        val pipe = ParcelFileDescriptor.createPipe()
        val readFd  = pipe[0]   // передаём в native
        val writeFd = pipe[1]   // пишем в него в фоновой корутине
        val prevPfd = currentPfd
        currentWritePfd = writeFd

        // ── 4. Writer-корутина ────────────────────────────────────────────────
        val body: ResponseBody? = response.body
        if (body == null) {
            response.close(); currentRadioOkHttpResponse = null; isSourceOpening = false
            // Neither pipe end has an owner on this path, so both are closed here.
            readFd.close(); writeFd.close()
            withContext(Dispatchers.Main) { PlaybackStateResetBody(this@runRadioStation).run(this) }
            return
        }

        // Started before setSourceFd, so data is already flowing into the pipe when the engine
        // reads the other end.
        val writeJob = scope.launch(Dispatchers.IO) {
            RadioStreamWriteJob(body, writeFd, response, this@runRadioStation, metaInt).run(this)
        }

        // ── 5. Передаём read-конец в native ──────────────────────────────────
        val sourceOk = engine.setSourceFd(readFd.fd, 0L, -1L)
        // The previous read end is closed only after the engine gets the new one; close errors are
        // ignored.
        prevPfd?.let { runCatching { it.close() } }
        currentPfd = readFd

        Log.d("EnginePlayer", "radio: setSourceFd ok=$sourceOk fd=${readFd.fd}")

        // ── 6. Результат на Main ─────────────────────────────────────────────
        withContext(Dispatchers.Main) { RadioResultHandler(sourceOk, this@runRadioStation).run(this) }

        // ── 7. Ждём завершения writer ─────────────────────────────────────────
        writeJob.join()
        Log.d("EnginePlayer", "radio: stream ended")

    } catch (e: Exception) {
        Log.e("EnginePlayer", "radio: error", e)
        isSourceOpening = false
        withContext(Dispatchers.Main) { resetPlaybackStateFlag() }
    }
}
