/*
 * Adapts a preferences flow into a flow of folderless entry lists for one category, and nothing
 * runs until collect is called.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteEntry

internal class UncategorizedEntriesFlow(
    private val upstream: Flow<Preferences>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory,
) : Flow<List<FavoriteEntry>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteEntry>>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(UncategorizedEntriesCollector(collector, store, category))
    }
}
