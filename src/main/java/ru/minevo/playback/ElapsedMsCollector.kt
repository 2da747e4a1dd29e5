/*
 * Acts as a flow collector that writes each elapsed-time emission into the adapter's shared state.
 */
package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors elapsed milliseconds into public playback state. */
internal class ElapsedMsCollector(private val adapter: EnginePlayerAdapter) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // A null value is stored as is, which clears elapsedMs.
        adapter._state.update { it.copy(elapsedMs = value) }
    }
}
