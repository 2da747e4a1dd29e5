/*
 * Writes the bit-perfect flag into preferences, replacing any earlier value under its key.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the bit-perfect flag. */
internal fun MutablePreferences.setBitPerfectEnabled(enabled: Boolean) {
    this[AudioSettingsStore.KEY_BIT_PERFECT_ENABLED] = enabled
}
