/*
 * Applies each (bitPerfect, mode, rate) triple to the DSP state and the engine. While
 * btOverrideActive is set, the engine's sample rate settings are left alone.
 */
package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Applies DSP dev settings (bit-perfect, sample rate mode, fixed rate) to the engine. */
internal class DspSyncCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Triple<Boolean, String, Int>> {
    override suspend fun emit(
        value: Triple<Boolean, String, Int>,
    ) {
        val (bp, mode, rate) = value
        if (bp != adapter._dspState.value.bitPerfect) {
            adapter._dspState.update { it.copy(bitPerfect = bp) }
        }
        // Bit-perfect turns global DSP off and makes the engine follow the source rate, whatever
        // the mode.
        if (bp) {
            if (adapter._dspState.value.globalEnabled) {
                adapter.setDspGlobalEnabled(false)
            }
            if (!adapter.btOverrideActive) {
                adapter.engine.setSampleRateMode(0)
            }
        } else if (!adapter.btOverrideActive) {
            // 1 = fixed output rate, 0 = follow the source rate
            adapter.engine.setSampleRateMode(if (mode == "fixed") 1 else 0)
        }
        // The fixed rate is still passed on in bit-perfect mode, or when mode is not "fixed".
        if (!adapter.btOverrideActive) {
            adapter.engine.setFixedSampleRate(rate)
        }
    }
}
