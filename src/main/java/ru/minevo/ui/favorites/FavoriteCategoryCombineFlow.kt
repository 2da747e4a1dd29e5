/*
 * Exposes a Flow that waits until every given flow has emitted, then on each change passes the
 * latest values, in array order, to a new FavoriteCategoryCombineTransform.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

internal class FavoriteCategoryCombineFlow(
    private val flows: Array<Flow<*>>,
    private val model: FavoriteCategoryViewModel
) : Flow<CategoryUiState> {
    override suspend fun collect(collector: FlowCollector<CategoryUiState>) {
        combineTransform<Any?, CategoryUiState>(*flows) { values ->
            FavoriteCategoryCombineTransform(model).transform(this, values)
        }.collect(collector)
    }
}
