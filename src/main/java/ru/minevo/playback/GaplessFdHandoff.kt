package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import ru.minevo.core.model.Track

/**
 * Вызывается на Main после успешного [AudioEngine.prepareNextFd].
 * Если предзагрузка всё ещё актуальна для текущего трека — сохраняет fd и
 * индекс следующего трека, иначе отменяет подготовленный переход и закрывает fd.
 */
internal fun EnginePlayerAdapter.handOffGaplessFd(
    pfd: ParcelFileDescriptor,
    nextIdx: Int,
    track: Track,
) {
    // State may have changed while the engine prepared off Main.
    val stillValid = gaplessForIndex == index && gaplessNextIndex < 0 && isGaplessPreloadAllowed()
    if (stillValid) {
        // Held so the fd passed to the engine stays open.
        gaplessPfd = pfd
        gaplessNextIndex = nextIdx
        Log.d("EnginePlayer", "gapless preload (file fd): \"${track.title}\"")
    } else {
        // Кандидат устарел — убираем подготовленный следующий трек.
        engine.cancelNext()
        gaplessNextIndex = -1
        // Also releases any fd held earlier.
        closeGaplessPfd()
        runCatching { pfd.close() }
    }
}
