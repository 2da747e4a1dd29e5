/*
 * Maps each Preferences snapshot from the wrapped flow to the stored library tree URI, one value
 * per snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LibraryTreeUriFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect { prefs ->
            collector.emit(prefs[AudioSettingsStore.KEY_LIBRARY_TREE_URI])
        }
    }
}
