/*
 * Turns each discovery state into the repository's DLNA device list, then launches background
 * enrichment on the IO dispatcher for every listed device whose id is not yet in the shared
 * enriched set.
 */
package ru.minevo.data.casting

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.CastingDiscoveryState

internal class DevicesCollector(
    private val repo: CastingRepositoryImpl,
    private val enrichedIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val scope: CoroutineScope,
) : FlowCollector<CastingDiscoveryState> {
    override suspend fun emit(state: CastingDiscoveryState) {
        // Any state other than Devices, such as Searching, gives an empty list, which empties the
        // published devices.
        val raw: List<CastingDevice> =
            (state as? CastingDiscoveryState.Devices)?.list.orEmpty()
        // Already known devices keep their previous (possibly enriched) entry.
        repo._dlnaDevices.update { old ->
            val oldById = old.associateBy { it.id }
            // Order and membership follow the fresh scan, so a device missing from it is dropped.
            val merged =
                raw.map { fresh ->
                    oldById[fresh.id] ?: fresh
                }
            merged
        }
        // A new semaphore is made on every emission and shared only by the jobs launched below.
        val sem = Semaphore(4)
        raw.forEach { device ->
            if (!enrichedIds.contains(device.id)) {
                scope.launch(Dispatchers.IO) {
                    repo.enrichDlnaDevice(sem, device, enrichedIds)
                }
            }
        }
    }
}
