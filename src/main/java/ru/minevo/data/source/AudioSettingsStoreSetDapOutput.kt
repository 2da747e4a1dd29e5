package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the audio output mode. */
internal fun MutablePreferences.setDapOutput(value: String) {
    // The value is stored verbatim, with no check against known output modes.
    this[AudioSettingsStore.KEY_DAP_OUTPUT] = value
}
