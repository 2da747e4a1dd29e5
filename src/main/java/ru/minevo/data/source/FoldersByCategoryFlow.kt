/*
 * Adapts a preferences flow into a flow of folder lists for one category, and does nothing until
 * it is collected.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteFolder

internal class FoldersByCategoryFlow(
    private val upstream: Flow<Preferences>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory,
) : Flow<List<FavoriteFolder>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteFolder>>) {
        // Every collect call starts a fresh upstream collection with a new collector.
        upstream.collect(FoldersByCategoryCollector(collector, store, category))
    }
}
