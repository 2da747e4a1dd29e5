/*
 * Forwards the stored USB device id from each Preferences snapshot downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UsbDeviceIdCollector(
    private val unsafeFlow: FlowCollector<@JvmWildcard String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No default is applied, so an unset key emits null.
        unsafeFlow.emit(
            value = value[AudioSettingsStore.KEY_USB_DEVICE_ID],
        )
    }
}
