/*
 * Applies each new volume from the flow to the adapter, pushes it to the engine and mirrors it
 * into the playback state.
 */
package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VolumeCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Float> {
    override suspend fun emit(v: Float) {
            // Repeated equal values are skipped, so they never trigger an engine sync or a state
            // update.
            if (v != adapter.playerVolume) {
                adapter.playerVolume = v
                adapter.lastSyncedVolume = -1f // Force sync on volume change
                adapter.syncVolumeToEngine()
                adapter._state.update { it.copy(playerVolume = v) }
            }
        }
}
