package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes whether the visualizer is enabled.
 */
internal suspend fun MutablePreferences.setVisualizerEnabled(enabled: Boolean) {
    // Stores false explicitly too, so a disabled flag differs from an unset key.
    this[AudioSettingsStore.KEY_VISUALIZER_ENABLED] = enabled
}
