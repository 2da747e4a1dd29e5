/*
 * Turns each Preferences snapshot from the wrapped flow into the bit-perfect flag, emitting one
 * Boolean per upstream snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BitPerfectEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { prefs ->
            val value = prefs[AudioSettingsStore.KEY_BIT_PERFECT_ENABLED] ?: true
            collector.emit(value)
        }
    }
}
