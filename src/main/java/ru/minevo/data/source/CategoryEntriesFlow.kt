/*
 * Maps each DataStore Preferences emission to the favorite entries of one category, parsed from
 * the JSON under KEY_ENTRIES and sorted by addedAt, newest first.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteEntry

class CategoryEntriesFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory
) : kotlinx.coroutines.flow.Flow<List<FavoriteEntry>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<FavoriteEntry>>) {
        flow.collect { prefs ->
            val json = prefs[FavoritesStore.KEY_ENTRIES] ?: "[]"
            collector.emit(
                store.deserializeEntries(json)
                    .filter { it.category == category }
                    .sortedByDescending { it.addedAt }
            )
        }
    }
}
