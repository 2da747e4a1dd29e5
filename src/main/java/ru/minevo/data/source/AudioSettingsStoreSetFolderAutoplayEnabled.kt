/*
 * Writes the folder auto-play flag; setting it again simply replaces the stored value.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the folder auto-play flag. */
internal fun MutablePreferences.setFolderAutoplayEnabled(enabled: Boolean) {
    this[AudioSettingsStore.KEY_FOLDER_AUTOPLAY_ENABLED] = enabled
}
