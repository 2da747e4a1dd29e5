/*
 * Maps each DataStore Preferences emission to the set of ids of the favorite entries in one
 * category, parsed again in full from the JSON under KEY_ENTRIES.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import ru.minevo.core.model.FavoriteCategory

class FavoriteIdsFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory
) : kotlinx.coroutines.flow.Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        flow.collect { prefs ->
            val json = prefs[FavoritesStore.KEY_ENTRIES] ?: "[]"
            val entries = store.deserializeEntries(json)
            // Converting to a set drops duplicate ids and any order the entries had.
            collector.emit(
                entries.filter { it.category == category }.map { it.id }.toSet()
            )
        }
    }
}
