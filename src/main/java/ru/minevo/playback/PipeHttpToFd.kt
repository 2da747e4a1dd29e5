package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import okhttp3.Request

/**
 * DLNA: открытие URL и копирование ответа в pipe потребителю.
 */
internal fun EnginePlayerAdapter.pipeHttpToFd(url: String, writeSide: ParcelFileDescriptor) {
    try {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Minevo/1.0 (Android)")
            .build()

        val response = streamClient.newCall(request).execute()
        // The response is held here while the copy runs and is cleared again on both normal exit
        // paths.
        currentRadioOkHttpResponse = response

        if (!response.isSuccessful) {
            Log.e("EnginePlayer", "DLNA pipe: HTTP ${response.code} url=$url")
            response.close()
            currentRadioOkHttpResponse = null
            return
        }

        // A null body copies nothing. Closing the write side when the copy ends signals end of
        // stream to the reader.
        response.body?.byteStream()?.use { input ->
            ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { output ->
                input.copyTo(output, bufferSize = 8192)
            }
        }
        response.close()
        currentRadioOkHttpResponse = null
    } catch (e: Exception) {
        // Failures are only logged and are not rethrown to the caller.
        Log.e("EnginePlayer", "DLNA pipe: stream error ${e.message}")
    } finally {
        // The write side is closed on every path so the reader always sees end of stream.
        runCatching { writeSide.close() }
    }
}
