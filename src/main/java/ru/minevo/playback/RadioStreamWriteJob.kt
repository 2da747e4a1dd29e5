/*
 * Copies a radio HTTP response body into the write end of a pipe and parses ICY titles when a
 * metadata interval is given. Errors are logged, and the response is closed in every case.
 */
package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import okhttp3.ResponseBody

internal class RadioStreamWriteJob(
    private val body: ResponseBody,
    private val writeSide: ParcelFileDescriptor,
    private val response: okhttp3.Response,
    private val adapter: EnginePlayerAdapter,
    private val metaInt: Int?,
) {
    suspend fun run(scope: CoroutineScope) {
        // streamWithIcy polls this job, so the ICY loop stops on cancellation. With no job in the
        // context it is treated as active.
        val job = scope.coroutineContext[Job]
        try {
            val input = body.byteStream()
            ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { output ->
                if (metaInt != null && metaInt > 0) {
                    EnginePlayerAdapter.streamWithIcy(
                        input = input,
                        output = output,
                        metaInt = metaInt,
                        isActive = { job?.isActive ?: true },
                        onTitle = { title ->
                            adapter._state.update { it.copy(icyTitle = title) }
                        },
                    )
                } else {
                    // Raw copy has no cancellation check and ends only at end of stream or on an
                    // I/O error.
                    input.copyTo(output, bufferSize = 8192)
                }
            }
        } catch (e: Exception) {
            Log.e("EnginePlayer", "radio: stream write error", e)
        } finally {
            // Release the HTTP connection once the write loop ends.
            response.close()
            // Comparing first keeps a newer response that a later stream stored from being
            // cleared.
            if (adapter.currentRadioOkHttpResponse == response) {
                adapter.currentRadioOkHttpResponse = null
            }
        }
    }
}
