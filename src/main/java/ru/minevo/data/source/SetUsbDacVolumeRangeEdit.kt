/*
 * Returns a DataStore edit block that saves the USB DAC volume range by its storageKey value
 * rather than the object itself.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.UsbDacVolumeRange

internal fun setUsbDacVolumeRangeEdit(range: UsbDacVolumeRange): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_USB_DAC_VOLUME_RANGE] = range.storageKey
}
