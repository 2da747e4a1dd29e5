package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps raw preferences flow to the pause-on-disconnect enabled flag.
 */
internal fun Flow<Preferences>.pauseOnDisconnectFlags(): Flow<Boolean> = map { preferences ->
    preferences[AudioSettingsStore.KEY_PAUSE_ON_DISCONNECT] ?: true
}
