/*
 * Reads the Bluetooth sample-rate strategy from each Preferences snapshot of the upstream flow and
 * passes it downstream. Each collect call starts a new upstream collection through a fresh
 * Collector that wraps the caller's collector. The mapping then runs in the caller's coroutine.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.BluetoothSampleRateStrategy

/** Flow стратегии выбора частоты дискретизации для Bluetooth. */
class BluetoothSampleRateStrategyFlow(upstream: Flow<Preferences>) : Flow<BluetoothSampleRateStrategy> {
    private val upstreamFlow = upstream
    override suspend fun collect(collector: FlowCollector<BluetoothSampleRateStrategy>) {
        upstreamFlow.collect(Collector(collector))
    }
    private class Collector(private val downstream: FlowCollector<BluetoothSampleRateStrategy>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // The lookup yields null when the key was never written, so fromStorageKey must handle
            // the unset case.
            val strategy = BluetoothSampleRateStrategy.fromStorageKey(value[AudioSettingsStore.KEY_BT_SAMPLE_RATE_STRATEGY])
            downstream.emit(strategy)
        }
    }
}
