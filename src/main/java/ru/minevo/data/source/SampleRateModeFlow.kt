/*
 * Maps each Preferences snapshot from the wrapped flow to the sample rate mode string, one
 * emission per snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SampleRateModeFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs ->
            val value = prefs[AudioSettingsStore.KEY_SAMPLE_RATE_MODE] ?: "auto"
            collector.emit(value)
        }
    }
}
