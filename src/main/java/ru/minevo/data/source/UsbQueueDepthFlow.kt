/*
 * Emits the USB audio queue depth for each upstream Preferences snapshot, after applying a default
 * and a clamp. Whatever is stored, downstream receives a value in the range 4..16.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow глубины очереди USB-аудио, ограниченной диапазоном 4..16. */
class UsbQueueDepthFlow(upstream: Flow<Preferences>) : Flow<Int> {
    private val upstreamFlow = upstream
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstreamFlow.collect(Collector(collector))
    }
    private class Collector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An unset key gives 8. Stored values are clamped: 2 becomes 4, 32 becomes 16, and 10
            // stays 10.
            val depth = (value[AudioSettingsStore.KEY_USB_QUEUE_DEPTH] ?: 8).coerceIn(4, 16)
            downstream.emit(depth)
        }
    }
}
