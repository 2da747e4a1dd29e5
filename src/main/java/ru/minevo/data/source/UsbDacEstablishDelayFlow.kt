/*
 * Emits the USB DAC establish delay in milliseconds for each upstream Preferences snapshot. The
 * value is forwarded without range checks, unlike the queue depth.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow задержки установления соединения с USB-ЦАП в миллисекундах (по умолчанию 150). */
class UsbDacEstablishDelayFlow(upstream: Flow<Preferences>) : Flow<Int> {
    private val upstreamFlow = upstream
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstreamFlow.collect(Collector(collector))
    }
    private class Collector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An unset key gives 150. A stored value, including zero or a negative number, passes
            // through unchanged.
            downstream.emit(value[AudioSettingsStore.KEY_USB_DAC_ESTABLISH_DELAY_MS] ?: 150)
        }
    }
}
