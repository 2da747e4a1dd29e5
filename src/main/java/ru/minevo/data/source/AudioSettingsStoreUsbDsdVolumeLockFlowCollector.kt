/*
 * Emits the stored volume lock flag downstream once per preferences snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStoreUsbDsdVolumeLockFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        downstream.emit(
            preferences[AudioSettingsStore.KEY_USB_DSD_VOLUME_LOCK] ?: false,
        )
    }
}
