package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import ru.minevo.core.model.DsdMode

/**
 * Reads [DsdMode] from preferences, falling back to the legacy DoP boolean key.
 */
internal fun Preferences.toDsdMode(): DsdMode {
    val stored = this[AudioSettingsStore.KEY_DSD_MODE]
    // When present, the mode key wins and the legacy DoP flag is ignored.
    if (stored != null) {
        return DsdMode.fromStorageKey(stored)
    }
    // Legacy: old boolean key only
    val legacy = this[AudioSettingsStore.LEGACY_DOP_ENABLED] ?: false
    return if (legacy) DsdMode.DOP else DsdMode.PCM
}
