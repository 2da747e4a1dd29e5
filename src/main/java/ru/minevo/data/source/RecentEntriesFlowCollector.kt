/*
 * Converts each Preferences snapshot into the recent-entries list and forwards it downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteEntry

class RecentEntriesFlowCollector(
        private val collector: FlowCollector<List<FavoriteEntry>>,
        private val store: FavoritesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Newest first, limited to the ten most recent entries
        val entries =
                store.deserializeEntries(value[FavoritesStore.KEY_ENTRIES] ?: "[]")
                        .sortedByDescending { it.addedAt }
                        .take(10)
        collector.emit(entries)
    }
}
