/*
 * Keeps the discovery state in step with the combined DLNA and cast device lists.
 */
package ru.minevo.data.casting

import kotlinx.coroutines.flow.combine
import ru.minevo.core.model.CastingDiscoveryState

suspend fun CastingRepositoryImpl.collectDiscovery() {
    combine(
        _dlnaDevices,
        castCapability.get().devices,
    ) { dlna, cast -> dlna + cast }.collect { all ->
        _discoveryState.value = if (all.isNotEmpty()) {
            CastingDiscoveryState.Devices(all)
        } else {
            // An empty combined list reports Searching rather than an empty Devices state.
            CastingDiscoveryState.Searching
        }
    }
}
