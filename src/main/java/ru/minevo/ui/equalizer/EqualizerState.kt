/*
 * Equalizer settings as the UI shows them; locked defaults to true until real DSP state arrives.
 */
package ru.minevo.ui.equalizer

import ru.minevo.core.model.EqBand
import ru.minevo.core.model.EqMode

data class EqualizerState(
    val mode: EqMode = EqMode.GRAPHIC,
    val bands: List<EqBand> = emptyList(),
    val preampDb: Float = 0f,
    val preampEnabled: Boolean = false,
    val eqEnabled: Boolean = false,
    val locked: Boolean = true,
)
