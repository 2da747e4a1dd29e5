/*
 * Preloads the next track in the background so the engine can switch to it without a gap. ISO
 * sources go to the engine by path and are confirmed on Main here. Other files are opened
 * read-only and passed to the engine as a descriptor, then handed to handOffGaplessFd on Main,
 * which stores or closes it. Every exit runs the finally block.
 */
package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.model.Track

/**
 * Фоновая предзагрузка следующего трека для gapless-перехода.
 * ISO-файлы передаются движку по пути ([AudioEngine.prepareNextPath]),
 * остальные файлы — через открытый fd ([AudioEngine.prepareNextFd]).
 * По завершении сбрасывает флаг предзагрузки и запоминает её длительность.
 */
internal suspend fun EnginePlayerAdapter.preloadNextGaplessDecoder(
    sourcePath: String,
    track: Track,
    preloadT0: Long,
    nextIdx: Int,
) {
    try {
        if (sourcePath.endsWith(".iso", ignoreCase = true)) {
            // ISO отдаётся движку по пути, без fd.
            applyDsdModeForPreload(track)
            if (engine.prepareNextPath(sourcePath)) {
                withContext(Dispatchers.Main) {
                    // Keep the result only if the preload still belongs to the current index, no
                    // next index has been accepted yet, and preloading is still allowed; otherwise
                    // cancel the prepared track.
                    if (gaplessForIndex == index && gaplessNextIndex < 0 && isGaplessPreloadAllowed()) {
                        gaplessNextIndex = nextIdx
                        Log.d("EnginePlayer", "gapless preload (file path): \"${track.title}\"")
                    } else {
                        engine.cancelNext()
                        gaplessNextIndex = -1
                    }
                }
            }
            // Returning here still runs the finally block.
            return
        }

        val pfd = ParcelFileDescriptor.open(File(sourcePath), ParcelFileDescriptor.MODE_READ_ONLY)
        applyDsdModeForPreload(track)
        // The engine gets the whole file, from offset 0 to the file length.
        if (!engine.prepareNextFd(pfd.fd, 0L, File(sourcePath).length())) {
            runCatching { pfd.close() }
            return
        }
        // From here handOffGaplessFd owns the descriptor: it either stores it or closes it.
        withContext(Dispatchers.Main) { handOffGaplessFd(pfd, nextIdx, track) }
    } catch (e: Exception) {
        Log.w("EnginePlayer", "gapless preload (file) failed: ${e.message}")
    } finally {
        gaplessPreloading = false
        // The elapsed time is clamped: a 50 ms preload records 300, and a 45 s one records 30000.
        gaplessPreloadMs = (System.currentTimeMillis() - preloadT0).coerceIn(300L, 30_000L)
    }
}
