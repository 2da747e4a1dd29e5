/*
 * Starts the Google Cast capability and wires its callbacks into repository state: a started
 * session records the device and publishes Connected, while an ended one clears it, stops the HTTP
 * proxy and publishes Disconnected.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingConnectionState

internal suspend fun startCastCapability(repo: CastingRepositoryImpl) {
    (repo.castCapability.get() as GoogleCastCapability).start(
        onStarted = { device ->
            repo.connectedDevice = device
            repo._connectionState.value = CastingConnectionState.Connected(device)
        },
        onEnded = {
            repo.connectedDevice = null
            repo.httpProxy.stop()
            repo._connectionState.value = CastingConnectionState.Disconnected
        },
        onTrackEnded = { repo._trackEnded.tryEmit(Unit) },
    )
}
