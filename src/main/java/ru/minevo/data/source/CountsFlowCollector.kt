/*
 * Turns each Preferences snapshot into a FavoriteCounts value and emits it to the wrapped
 * collector. It reads the entries list through the store's own parser, so the JSON layout is
 * defined only in FavoritesStore.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.repository.FavoriteCounts

class CountsFlowCollector(
        private val collector: FlowCollector<FavoriteCounts>,
        private val store: FavoritesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is read as an empty JSON array, giving four empty sets; data the parser
        // cannot read also comes back as an empty list.
        val entries = store.deserializeEntries(value[FavoritesStore.KEY_ENTRIES] ?: "[]")
        // Sets drop duplicate ids within a category, so two RADIO entries with id "a" count once,
        // while the same id under DISC and TRACK appears in both sets.
        val counts =
                FavoriteCounts(
                        radioIds =
                                entries
                                        .filter { it.category == FavoriteCategory.RADIO }
                                        .map { it.id }
                                        .toSet(),
                        discIds =
                                entries
                                        .filter { it.category == FavoriteCategory.DISC }
                                        .map { it.id }
                                        .toSet(),
                        trackIds =
                                entries
                                        .filter { it.category == FavoriteCategory.TRACK }
                                        .map { it.id }
                                        .toSet(),
                        folderIds =
                                entries
                                        .filter { it.category == FavoriteCategory.FOLDER }
                                        .map { it.id }
                                        .toSet(),
                )
        collector.emit(counts)
    }
}
