/*
 * Returns an edit block that saves USB queue depth clamped to 4..16, so a depth of 2 is stored as
 * 4.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setUsbQueueDepthEdit(depth: Int): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_USB_QUEUE_DEPTH] = depth.coerceIn(4, 16)
}
