/*
 * Casts the upstream value to FavoriteCategory and re-emits every entry list that the repository's
 * flow produces for that category.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.minevo.core.model.FavoriteCategory

internal class FavoriteCategoryEntriesTransform(
    private val model: FavoriteCategoryViewModel
) {
    suspend fun transform(collector: FlowCollector<Any?>, it: Any?) {
        val cat = it as FavoriteCategory
        collector.emitAll(model.favoritesRepository.getEntriesByCategory(cat))
    }
}
