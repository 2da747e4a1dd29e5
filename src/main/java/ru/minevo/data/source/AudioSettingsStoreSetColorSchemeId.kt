package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the theme color scheme id. */
internal fun MutablePreferences.setColorSchemeId(id: String) {
    // Any id is stored unchecked, including an empty string.
    this[AudioSettingsStore.KEY_COLOR_SCHEME] = id
}
