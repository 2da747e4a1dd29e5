/*
 * Returns an edit block that saves the USB DAC establish delay clamped to 0..1000 ms, so 1500 is
 * stored as 1000.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUsbDacEstablishDelayMsEdit(delayMs: Int): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_USB_DAC_ESTABLISH_DELAY_MS] = delayMs.coerceIn(0, 1000)
}
