/*
 * Maps the playback controller's DSP state into an EqualizerState and sends every edit back to the
 * controller without touching local state, so the UI sees a change only once dspState emits it.
 * Per-band setters read the band's current values from dspState, replace one field and send all
 * five, doing nothing when no active band has that index.
 */
package ru.minevo.ui.equalizer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.minevo.core.model.EqBand
import ru.minevo.core.model.EqMode
import ru.minevo.ui.player.PlaybackController

/**
 * Эквалайзер. Источник состояния — [PlaybackController.dspState]; изменения полос
 * отправляются через [PlaybackController].
 */
@HiltViewModel
class EqualizerViewModel @Inject constructor(
    private val playback: PlaybackController,
) : ViewModel() {

    /**
     * Eagerly starts collecting at creation, so state is current before any UI subscribes.
     */
    val state: StateFlow<EqualizerState> = playback.dspState
        .map { d ->
            EqualizerState(
                mode = d.eqMode,
                bands = d.activeBands,
                preampDb = d.preampDb,
                preampEnabled = d.preampEnabled,
                eqEnabled = d.eqEnabled,
                locked = d.bitPerfect,
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, EqualizerState())

    fun setMode(mode: EqMode) {
        playback.setEqMode(mode)
    }

    fun setEqEnabled(enabled: Boolean) {
        playback.setDspEqEnabled(enabled)
    }

    fun setPreampDb(db: Float) {
        playback.setDspPreampGainDb(db)
    }

    fun setPreampEnabled(enabled: Boolean) {
        playback.setDspPreampEnabled(enabled)
    }

    fun setGraphicGain(index: Int, gainDb: Float) {
        // Example: band 2 at 1000 Hz with 0 dB; setGraphicGain(2, 3f) sends index 2, 1000 Hz, 3 dB
        // and the band's own q and type.
        val b = band(index) ?: return
        playback.setDspEqBand(index, b.frequency, gainDb, b.q, b.type)
    }

    fun setBandFrequency(index: Int, freq: Float) {
        val b = band(index) ?: return
        playback.setDspEqBand(index, freq, b.gainDb, b.q, b.type)
    }

    fun setBandGain(index: Int, gainDb: Float) {
        val b = band(index) ?: return
        playback.setDspEqBand(index, b.frequency, gainDb, b.q, b.type)
    }

    fun setBandQ(index: Int, q: Float) {
        val b = band(index) ?: return
        playback.setDspEqBand(index, b.frequency, b.gainDb, q, b.type)
    }

    fun setBandType(index: Int, type: Int) {
        val b = band(index) ?: return
        playback.setDspEqBand(index, b.frequency, b.gainDb, b.q, type)
    }

    fun setBandEnabled(index: Int, enabled: Boolean) {
        // Unlike the setters above, no band lookup is done, so the index goes to the controller as
        // given.
        playback.setDspEqBandEnabled(index, enabled)
    }

    fun applyPreset(preset: EqPreset) {
        // Only the gains are sent; the preset name is not passed on.
        playback.applyEqPreset(preset.gains)
    }

    /** Активная полоса по индексу из текущего [PlaybackController.dspState], либо null. */
    private fun band(index: Int): EqBand? = playback.dspState.value.activeBands.getOrNull(index)
}
