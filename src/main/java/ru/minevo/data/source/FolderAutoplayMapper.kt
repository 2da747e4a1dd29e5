package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

/**
 * Reads the folder autoplay flag, defaulting to false.
 */
internal fun Preferences.folderAutoplayEnabled(): Boolean =
    this[AudioSettingsStore.KEY_FOLDER_AUTOPLAY_ENABLED] ?: false
