/*
 * Sends play to a DLNA renderer or the cast session.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingDevice

suspend fun CastingRepositoryImpl.playDevice(dev: CastingDevice?) = when (dev) {
    is CastingDevice.DlnaRenderer -> avTransport.play(dev)
    is CastingDevice.GoogleCast -> castCapability.get().play()
    // A null device does nothing.
    null -> Unit
}
