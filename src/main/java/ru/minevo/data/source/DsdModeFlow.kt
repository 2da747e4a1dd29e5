package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import ru.minevo.core.model.DsdMode

/**
 * Maps raw preferences flow to DSD mode (including the legacy fallback).
 */
internal fun Flow<Preferences>.dsdModes(): Flow<DsdMode> = map { preferences ->
    preferences.toDsdMode()
}
