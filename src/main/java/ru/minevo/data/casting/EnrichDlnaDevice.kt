/*
 * Replaces one DLNA device in the shared list with its enriched form, while the caller's semaphore
 * caps how many enrichments run at once.
 */
package ru.minevo.data.casting

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.minevo.core.model.CastingDevice

suspend fun CastingRepositoryImpl.enrichDlnaDevice(
    semaphore: Semaphore,
    device: CastingDevice,
    enrichedIds: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    semaphore.withPermit {
        // A null result leaves both the id set and the list unchanged.
        val enriched = avTransport.enrichDevice(device) ?: return@withPermit
        enrichedIds.add(enriched.id)
        // Only matching ids are replaced; nothing is appended.
        _dlnaDevices.update { current ->
            current.map { if (it.id == enriched.id) enriched else it }
        }
    }
}
