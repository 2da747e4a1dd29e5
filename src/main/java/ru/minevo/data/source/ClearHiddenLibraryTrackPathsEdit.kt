package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Transform applied by `clearHiddenLibraryTrackPaths`. */
internal fun clearHiddenLibraryTrackPathsEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.remove(AudioSettingsStore.KEY_HIDDEN_LIBRARY_TRACK_PATHS)
}
