/*
 * Returns a DataStore edit block that saves the pause-on-disconnect flag exactly as given.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPauseOnDisconnectEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_PAUSE_ON_DISCONNECT] = enabled
}
