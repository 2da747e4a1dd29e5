/*
 * Turns each preferences snapshot into the folders of one category, newest first, and passes that
 * list downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteFolder

internal class FoldersByCategoryCollector(
    private val collector: FlowCollector<List<FavoriteFolder>>,
    private val store: FavoritesStore,
    private val category: FavoriteCategory,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing folders key is read as the text "[]", so deserialization still runs on every
        // snapshot.
        val folders = store.deserializeFolders(value[FavoritesStore.KEY_FOLDERS] ?: "[]")
            .filter { it.category == category }
            .sortedByDescending { it.createdAt }
        collector.emit(folders)
    }
}
