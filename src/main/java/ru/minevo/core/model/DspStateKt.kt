/*
 * Builds the flat default band lists for both EQ modes, each a 0 dB peaking band at one of the
 * fixed center frequencies. It also defines the integer codes stored in EqBand.type.
 */
@file:JvmName("DspStateKt")

package ru.minevo.core.model

/** Центральные частоты 10-полосного графического EQ. */
val GRAPHIC_EQ_FREQS = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)

/** Центральные частоты 15-полосного параметрического EQ. */
val PARAMETRIC_EQ_FREQS = floatArrayOf(
    25f, 40f, 63f, 100f, 160f, 250f, 400f, 630f, 1000f,
    1600f, 2500f, 4000f, 6300f, 10000f, 16000f,
)

/**
 * Gives ten bands, one per GRAPHIC_EQ_FREQS entry.
 */
fun defaultGraphicBands(): List<EqBand> =
    GRAPHIC_EQ_FREQS.map { EqBand(frequency = it, gainDb = 0f, q = GRAPHIC_EQ_Q, type = BIQUAD_PEAKING) }

/**
 * Gives fifteen bands, with the same Q value written out directly.
 */
fun defaultParametricBands(): List<EqBand> =
    PARAMETRIC_EQ_FREQS.map { EqBand(frequency = it, gainDb = 0f, q = 1.414f, type = BIQUAD_PEAKING) }

// Константы типов biquad-фильтров.
const val BIQUAD_LOWPASS = 0
/**
 * The codes skip 2.
 */
const val BIQUAD_HIGHPASS = 1
const val BIQUAD_NOTCH = 3
const val BIQUAD_PEAKING = 4
const val BIQUAD_LOWSHELF = 5
const val BIQUAD_HIGHSHELF = 6

const val GRAPHIC_EQ_Q = 1.414f
