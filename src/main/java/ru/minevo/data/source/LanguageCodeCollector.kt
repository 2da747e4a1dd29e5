/*
 * Maps each Preferences snapshot to the stored language code and forwards it downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCodeCollector(
    private val unsafeFlow: FlowCollector<@JvmWildcard String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields "en", so despite the nullable type this never emits null.
        unsafeFlow.emit(
            value = value[AudioSettingsStore.KEY_LANGUAGE_CODE] ?: "en",
        )
    }
}
