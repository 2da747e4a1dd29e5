/*
 * Maps each DataStore Preferences emission to the favorite entries whose folderId equals the given
 * id, parsed from the JSON under KEY_ENTRIES and sorted by addedAt, newest first.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import ru.minevo.core.model.FavoriteEntry

class FolderEntriesFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: FavoritesStore,
    private val folderId: String
) : kotlinx.coroutines.flow.Flow<List<FavoriteEntry>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<FavoriteEntry>>) {
        flow.collect { prefs ->
            val json = prefs[FavoritesStore.KEY_ENTRIES] ?: "[]"
            // Entries with equal addedAt keep their stored order, since sortedByDescending is a
            // stable sort.
            collector.emit(
                store.deserializeEntries(json)
                    .filter { it.folderId == folderId }
                    .sortedByDescending { it.addedAt }
            )
        }
    }
}
