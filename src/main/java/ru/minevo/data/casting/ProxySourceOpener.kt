package ru.minevo.data.casting

import java.io.IOException

/**
 * Источник потоков для локального HTTP-прокси.
 */
interface ProxySourceOpener {
    /**
     * Открывает поток аудио с байта [offset]; null, если источника нет.
     *
     * @throws java.io.IOException если источник не удалось открыть.
     */
    @Throws(IOException::class)
    suspend fun open(offset: Long): ProxySource?
}
