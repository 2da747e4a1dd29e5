package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps raw preferences flow to the hidden library track paths set.
 */
internal fun Flow<Preferences>.hiddenLibraryTrackPaths(): Flow<Set<String>> = map { preferences ->
    preferences[AudioSettingsStore.KEY_HIDDEN_LIBRARY_TRACK_PATHS] ?: emptySet()
}
