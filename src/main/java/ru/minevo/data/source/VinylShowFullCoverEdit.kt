package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes whether vinyl mode shows the full cover.
 */
internal suspend fun MutablePreferences.setVinylShowFullCover(enabled: Boolean) {
    // Assigning replaces any earlier value; false is stored, not removed as the key.
    this[AudioSettingsStore.KEY_VINYL_SHOW_FULL_COVER] = enabled
}
