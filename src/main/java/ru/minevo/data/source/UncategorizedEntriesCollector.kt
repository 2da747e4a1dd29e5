/*
 * Turns each preferences snapshot into the entries of one category that sit in no folder, newest
 * added first.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteEntry

internal class UncategorizedEntriesCollector(
    private val collector: FlowCollector<List<FavoriteEntry>>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val entries = store.deserializeEntries(value[FavoritesStore.KEY_ENTRIES] ?: "[]")
            .filter { it.category == category && it.folderId == null }
            .sortedByDescending { it.addedAt }
        collector.emit(entries)
    }
}
