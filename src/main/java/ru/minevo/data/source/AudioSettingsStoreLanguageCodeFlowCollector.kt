/*
 * Maps each Preferences snapshot to the stored language code, falling back to "en" when the key is
 * unset.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStoreLanguageCodeFlowCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Anything other than Preferences throws ClassCastException.
        val preferences = value as Preferences
        // The language code, with the same default as AudioSettingsStore.languageCode.
        downstream.emit(preferences[AudioSettingsStore.KEY_LANGUAGE_CODE] ?: "en")
    }
}
