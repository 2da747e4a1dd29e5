package ru.minevo.playback

/** Combines DSP dev settings (bit-perfect, sample rate mode, fixed rate) into one Triple. */
internal class DspSettingsCombiner {
    /**
     * Values pass through unchanged; the mode string and rate are not validated here.
     */
    suspend operator fun invoke(bitPerfect: Boolean, mode: String, rate: Int): Triple<Boolean, String, Int> =
        Triple(bitPerfect, mode, rate)
}
