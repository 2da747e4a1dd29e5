package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps raw preferences flow to folder autoplay flags.
 */
internal fun Flow<Preferences>.folderAutoplayFlags(): Flow<Boolean> = map { preferences ->
    preferences.folderAutoplayEnabled()
}
