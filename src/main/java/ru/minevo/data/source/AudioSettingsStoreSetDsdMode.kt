/*
 * Saves the DSD mode as its storageKey, overwriting any previously stored mode.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.DsdMode

/** DSD processing mode. */
internal fun MutablePreferences.setDsdMode(mode: DsdMode) {
    this[AudioSettingsStore.KEY_DSD_MODE] = mode.storageKey
}
