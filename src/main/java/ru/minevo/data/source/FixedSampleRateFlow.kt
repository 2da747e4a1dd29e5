/*
 * Maps each Preferences snapshot from the wrapped flow to the fixed sample rate, one Int per
 * snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FixedSampleRateFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect { prefs ->
            val value = prefs[AudioSettingsStore.KEY_FIXED_SAMPLE_RATE] ?: 96000
            collector.emit(value)
        }
    }
}
