package ru.minevo.data.casting

import java.io.InputStream

/**
 * Открытый поток аудио для локального HTTP-прокси.
 */
class ProxySource(
    /** Содержимое трека, начиная с запрошенного смещения. */
    val stream: InputStream,
    /** Размер трека в байтах. */
    val size: Long,
)
