/*
 * Writes the Bluetooth DSP-bypass flag, overwriting any value already stored under that key.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Bypass DSP over Bluetooth. */
internal fun MutablePreferences.setBluetoothBypassDsp(enabled: Boolean) {
    this[AudioSettingsStore.KEY_BT_BYPASS_DSP] = enabled
}
