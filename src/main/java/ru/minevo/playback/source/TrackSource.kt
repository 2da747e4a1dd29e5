package ru.minevo.playback.source

import ru.minevo.core.model.Track

/**
 * Подключаемый источник байтов для движка воспроизведения.
 */
internal interface TrackSource {
    /** Открывает трек в движке для воспроизведения. true — трек принят, false — не удалось. */
    suspend fun open(track: Track): Boolean

    /** Освобождает ресурсы. */
    fun close()
}
