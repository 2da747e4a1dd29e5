/*
 * Reads the stored volume range key from each preferences snapshot and emits the matching
 * UsbDacVolumeRange downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.UsbDacVolumeRange

class AudioSettingsStoreUsbDacVolumeRangeFlowCollector<T>(
    private val downstream: FlowCollector<UsbDacVolumeRange>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not Preferences throw ClassCastException.
        val preferences = value as Preferences
        downstream.emit(
            UsbDacVolumeRange.fromStorageKey(
                preferences[AudioSettingsStore.KEY_USB_DAC_VOLUME_RANGE],
            ),
        )
    }
}
