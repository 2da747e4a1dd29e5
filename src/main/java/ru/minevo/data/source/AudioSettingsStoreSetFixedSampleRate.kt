package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the fixed sample rate. */
internal fun MutablePreferences.setFixedSampleRate(rate: Int) {
    // No range check here: zero or negative rates are stored as given.
    this[AudioSettingsStore.KEY_FIXED_SAMPLE_RATE] = rate
}
