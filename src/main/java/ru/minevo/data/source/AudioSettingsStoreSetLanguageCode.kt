package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the UI language code. */
internal fun MutablePreferences.setLanguageCode(code: String) {
    // The code is stored verbatim; its format is not validated here.
    this[AudioSettingsStore.KEY_LANGUAGE_CODE] = code
}
