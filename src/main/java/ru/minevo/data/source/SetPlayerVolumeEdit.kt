/*
 * Returns a DataStore edit block that saves player volume clamped to 0..1, so 1.4 is stored as 1.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPlayerVolumeEdit(volume: Float): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_PLAYER_VOLUME] = volume.coerceIn(0f, 1f)
}
