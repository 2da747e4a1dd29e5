/*
 * Parses the stored override list in each preferences snapshot into a map keyed by the text before
 * the first '=', re-emitting on every upstream change.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.minevo.core.model.Dsd32Override

internal class DsdOverridesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Map<String, Dsd32Override>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Dsd32Override>>) {
        upstream.collect {
            collector.emit(
                // One "key=override" entry per line; lines without a key are skipped.
                it[AudioSettingsStore.KEY_DSD32_OVERRIDES].orEmpty()
                    .split('\n')
                    .mapNotNull { entry ->
                        val sep = entry.indexOf('=')
                        // sep is -1 when there is no '=' and 0 for an empty key, so "=x" and blank
                        // lines both drop out.
                        if (sep <= 0) return@mapNotNull null
                        // Only the first '=' splits, so "a=b=c" maps "a" to the parse of "b=c";
                        // toMap keeps the last entry for a repeated key.
                        entry.substring(0, sep) to Dsd32Override.fromStorageString(entry.substring(sep + 1))
                    }
                    .toMap(),
            )
        }
    }
}
