/*
 * Turns each upstream Preferences snapshot into the Bluetooth DSP-bypass flag and emits it
 * downstream, once per snapshot. Equal consecutive values are not filtered out.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow флага «обход DSP» для Bluetooth‑выхода. */
class BypassDspFlow(upstream: Flow<Preferences>) : Flow<Boolean> {
    private val upstreamFlow = upstream
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstreamFlow.collect(Collector(collector))
    }
    private class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key reads as false, so bypass stays off until the setting is stored.
            val bypass = value[AudioSettingsStore.KEY_BT_BYPASS_DSP] ?: false
            downstream.emit(bypass)
        }
    }
}
