/*
 * Returns a DataStore edit block that saves the USB DSD volume lock flag exactly as given.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUsbDsdVolumeLockEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_USB_DSD_VOLUME_LOCK] = enabled
}
