/*
 * Classifies a track by its format and decoded AudioInfo into a Tier and builds a full and a short
 * display label. Tier, label and shortLabel are computed once, when the object is built. Both
 * labels use the same companion helpers for the format name, the lossless check and the DSD rate
 * text.
 */
package ru.minevo.core.model

/**
 * Аудио-качество трека с читаемым лейблом.
 *
 * Генерирует строку вида:
 *   • HI-RES: "FLAC 192kHz/24-bit → 192kHz/32f-bit"
 *   • CD:     "FLAC 44kHz/16-bit → 192kHz/32f-bit"
 *   • DSD:    "DSD256 1-bit 11.3MHz → 44kHz/32f-bit"
 *   • Lossy:  "MP3 44kHz → 44kHz/32f-bit"
 */
data class AudioQuality(
    val format: AudioFormat,
    val audioInfo: AudioInfo,
) {
    /** Тип трека. */
    val tier: Tier = when {
        format == AudioFormat.DSD -> Tier.DSD
        // Hi-res is tested before plain lossless, so the LOSSLESS_CD branch only catches lossless
        // tracks that fail AudioInfo.isHiRes.
        isLossless(format) && audioInfo.isHiRes -> Tier.HI_RES
        isLossless(format) -> Tier.LOSSLESS_CD
        else -> Tier.LOSSY
    }

    /** Полный лейбл: "FLAC 192kHz/24-bit → 192kHz/32f-bit" */
    val label: String = buildString {
        append(displayLabel(format))
        // This branches on dsdRate, not on format, so a DSD-format entry with dsdRate 0 takes the
        // PCM branch below.
        if (audioInfo.dsdRate > 0) {
            // DSD: "DSD256 1-bit 11.3MHz → 44kHz/32f-bit"
            append(audioInfo.dsdRate)
            append(" 1-bit ")
            append(formatDsdRate(audioInfo.dsdRate))
            append(" → ")
            // An output rate of at least 1 MHz is shown as DSD output, using the rate divided by
            // 44100 as the multiplier: 11,289,600 / 44100 = 256, which gives "DSD256 1-bit
            // 11.3MHz".
            if (audioInfo.outputSampleRate >= 1_000_000) {
                append("DSD")
                append(audioInfo.outputSampleRate / 44100)
                append(" 1-bit ")
                append(formatDsdRate(audioInfo.outputSampleRate / 44100))
            } else {
                append(audioInfo.outputSampleRatekHz)
                append("kHz/32f-bit")
            }
        } else {
            // HI-RES: "FLAC 192kHz/24-bit → 192kHz/32f-bit"
            // CD:     "FLAC 44kHz/16-bit → 192kHz/32f-bit"
            // Lossy:  "MP3 44kHz → 44kHz/32f-bit"
            append(" ")
            append(audioInfo.sampleRatekHz)
            append("kHz")
            // Lossy formats get no "/N-bit" part, only the kHz figure.
            if (isLossless(format)) {
                append("/")
                append(audioInfo.bitDepth)
                append("-bit")
            }
            append(" → ")
            append(audioInfo.outputSampleRatekHz)
            append("kHz/32f-bit")
        }
    }

    /** Короткий лейбл: "FLAC 192kHz/24-bit" */
    val shortLabel: String = buildString {
        append(displayLabel(format))
        if (audioInfo.dsdRate > 0) {
            append(audioInfo.dsdRate)
            append(" 1-bit ")
            append(formatDsdRate(audioInfo.dsdRate))
        } else {
            append(" ")
            append(audioInfo.sampleRatekHz)
            append("kHz")
            if (isLossless(format)) {
                append("/")
                append(audioInfo.bitDepth)
                append("-bit")
            }
        }
    }

    /**
     * DSD tracks count as hi-res here even though their tier is separate.
     */
    val isHiRes: Boolean get() = tier == Tier.HI_RES || tier == Tier.DSD

    enum class Tier { HI_RES, LOSSLESS_CD, LOSSY, DSD }

    companion object {
        private fun isLossless(fmt: AudioFormat) = when (fmt) {
            AudioFormat.FLAC, AudioFormat.ALAC, AudioFormat.WAV,
            AudioFormat.AIFF, AudioFormat.APE, AudioFormat.WAVPACK,
            AudioFormat.M4A -> true
            else -> false
        }

        /** DSD64=2.8MHz, DSD128=5.6MHz, DSD256=11.3MHz, DSD512=22.6MHz; ниже 1 МГц — в kHz. */
        private fun formatDsdRate(dsdRate: Int): String {
            // A Long keeps dsdRate * 44100 from overflowing Int. Example: 16 * 44100 = 705,600 Hz,
            // which is below 1 MHz and gives "705kHz".
            val hz = dsdRate * 44100L
            return if (hz >= 1_000_000L) {
                val mhz = hz / 1_000_000.0
                // Whole MHz values print with no decimals. Other values use String.format, which
                // follows the default locale, so the decimal separator can be a comma.
                if (mhz == mhz.toLong().toDouble()) {
                    "${mhz.toLong()}MHz"
                } else {
                    String.format("%.1fMHz", mhz)
                }
            } else {
                "${hz / 1000}kHz"
            }
        }

        private fun displayLabel(fmt: AudioFormat) = when (fmt) {
            AudioFormat.FLAC -> "FLAC"
            AudioFormat.ALAC -> "ALAC"
            AudioFormat.WAV -> "WAV"
            AudioFormat.AIFF -> "AIFF"
            AudioFormat.APE -> "APE"
            AudioFormat.WAVPACK -> "WavPack"
            AudioFormat.M4A -> "M4A"
            AudioFormat.DSD -> "DSD"
            AudioFormat.MP3 -> "MP3"
            AudioFormat.OGG -> "OGG"
            AudioFormat.OPUS -> "OPUS"
            // UNKNOWN shows a dash in place of a format name.
            AudioFormat.UNKNOWN -> "—"
        }
    }
}
