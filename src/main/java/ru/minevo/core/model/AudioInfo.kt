package ru.minevo.core.model

/**
 * Информация о воспроизводимом аудио.
 */
data class AudioInfo(
    /** Частота дискретизации в Гц. */
    val sampleRate: Int,
    /** Разрядность в битах. */
    val bitDepth: Int,
    /** Количество каналов: 1 — моно, 2 — стерео. */
    val channels: Int,
    /** Поток float-сэмплов. */
    val isFloat: Boolean,
    /** DSD-степень: 64/128/256/512. 0 для обычных форматов. */
    val dsdRate: Int = 0,
    /** Частота на выходе плеера; по умолчанию равна sampleRate. */
    val outputSampleRate: Int = sampleRate,
) {
    /** "Hi-Res": ≥ 96 кГц или > 16 бит или DSD. */
    val isHiRes: Boolean
        get() = sampleRate >= 96_000 || bitDepth > 16 || dsdRate > 0

    /** Частота в кГц (с отбрасыванием дробной части). */
    val sampleRatekHz: Int get() = sampleRate / 1000

    /** Выходная частота в кГц. */
    val outputSampleRatekHz: Int get() = outputSampleRate / 1000

    /** Лейбл каналов. */
    val channelLabel: String
        get() = when (channels) {
            1 -> "моно"
            2 -> "стерео"
            else -> "$channels каналов"
        }

    /**
     * Короткий лейбл качества: 24-bit • 96 kHz, DSD256, и т.п.
     */
    val qualityLabel: String
        get() {
            // Any positive dsdRate takes over and sampleRate and bitDepth are ignored, e.g. 256 →
            // "DSD256".
            val base = if (dsdRate > 0) {
                "DSD$dsdRate"
            } else {
                // The "f" suffix needs both isFloat and at least 32 bits: 32-bit float at 96_000
                // Hz gives "32f-bit • 96 kHz", while 24-bit float stays "24-bit". 44_100 Hz shows
                // as 44 kHz.
                val bits = if (isFloat && bitDepth >= 32) "${bitDepth}f" else bitDepth.toString()
                "$bits-bit • ${sampleRatekHz} kHz"
            }
            return base
        }
}
