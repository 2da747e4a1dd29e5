/*
 * Turns each Preferences snapshot from the wrapped flow into the DAP output string, emitting once
 * per upstream snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emitit "system" kogda nastroyka otsutstvuet. */
class DapOutputFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs ->
            val value = prefs[AudioSettingsStore.KEY_DAP_OUTPUT] ?: "system"
            // Emit suspends until downstream handles the value.
            collector.emit(value)
        }
    }
}
