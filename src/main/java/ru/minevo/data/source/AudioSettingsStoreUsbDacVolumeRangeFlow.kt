/*
 * Adapts the preferences flow into a flow of UsbDacVolumeRange values, one per snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.UsbDacVolumeRange

class AudioSettingsStoreUsbDacVolumeRangeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<UsbDacVolumeRange> {
    override suspend fun collect(collector: FlowCollector<UsbDacVolumeRange>) {
        // Each collect call subscribes to upstream anew through a converting collector.
        upstream.collect(AudioSettingsStoreUsbDacVolumeRangeFlowCollector(collector))
    }
}
