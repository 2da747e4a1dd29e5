/*
 * Returns a DataStore edit block that saves whether launching on USB attach is enabled.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUsbAttachLaunchEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[AudioSettingsStore.KEY_USB_ATTACH_LAUNCH_ENABLED] = enabled
}
