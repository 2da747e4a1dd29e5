/*
 * Exposes a stream of language codes by collecting the upstream preferences through a wrapping
 * collector that turns each snapshot into a string.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStoreLanguageCodeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AudioSettingsStoreLanguageCodeFlowCollector(collector))
    }
}
