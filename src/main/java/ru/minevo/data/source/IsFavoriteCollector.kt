/*
 * Maps each emitted set of identifiers to whether the held id is in it.
 */
package ru.minevo.data.source

import kotlinx.coroutines.flow.FlowCollector

internal class IsFavoriteCollector(
    private val collector: FlowCollector<Boolean>,
    private val id: String,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        collector.emit(id in value)
    }
}
