package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Transform applied by `addHiddenLibraryTrackPath`. */
internal fun addHiddenLibraryTrackPathEdit(path: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AudioSettingsStore.KEY_HIDDEN_LIBRARY_TRACK_PATHS] = prefs[AudioSettingsStore.KEY_HIDDEN_LIBRARY_TRACK_PATHS].orEmpty() + path
}
