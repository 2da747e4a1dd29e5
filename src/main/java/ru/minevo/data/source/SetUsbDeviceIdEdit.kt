/*
 * Returns a DataStore edit block that sets the USB device id, or removes the stored entry when the
 * id is null.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUsbDeviceIdEdit(id: String?): suspend (MutablePreferences) -> Unit = { p ->
    if (id == null) {
        p.remove(AudioSettingsStore.KEY_USB_DEVICE_ID)
    } else {
        p[AudioSettingsStore.KEY_USB_DEVICE_ID] = id
    }
}
