package ru.minevo.core.model

/**
 * Поддерживаемые аудио-форматы.
 */
enum class AudioFormat(val extensions: Set<String>) {
    FLAC(setOf("flac")),
    ALAC(setOf("alac")),
    WAV(setOf("wav", "wave")),
    AIFF(setOf("aiff", "aif", "aifc")),
    DSD(setOf("dsf", "dff", "iso")),
    APE(setOf("ape")),
    WAVPACK(setOf("wv")),
    MP3(setOf("mp3")),
    OGG(setOf("ogg")),
    OPUS(setOf("opus")),
    M4A(setOf("m4a")),
    UNKNOWN(emptySet());

    companion object {
        /** Все расширения-идентификаторы аудио-файлов (без точки). */
        val supportedExtensions: Set<String> = values().flatMap { it.extensions }.toSet()

        /**
         * Определяет формат по расширению имени файла. Регистр не важен.
         * Возвращает UNKNOWN, если расширение не опознано.
         */
        fun fromExtension(fileName: String): AudioFormat {
            // With no dot the extension is empty and matches nothing, giving UNKNOWN; "A.FLAC" →
            // "flac" → FLAC.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            // Extension sets do not overlap, so enum order does not change the result.
            return values().firstOrNull { ext in it.extensions } ?: UNKNOWN
        }
    }
}
