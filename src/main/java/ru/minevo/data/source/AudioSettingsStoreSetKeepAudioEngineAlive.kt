/*
 * Writes the keep-audio-engine-alive flag, overwriting any earlier value under its key.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the keep-audio-engine-alive flag. */
internal fun MutablePreferences.setKeepAudioEngineAlive(enabled: Boolean) {
    this[AudioSettingsStore.KEY_KEEP_AUDIO_ENGINE_ALIVE] = enabled
}
