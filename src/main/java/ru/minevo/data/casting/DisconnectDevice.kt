/*
 * Stops a DLNA renderer or disconnects the cast session, chosen by device type.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingDevice

suspend fun CastingRepositoryImpl.disconnectDevice(dev: CastingDevice?) = when (dev) {
    is CastingDevice.DlnaRenderer -> avTransport.stop(dev)
    is CastingDevice.GoogleCast -> castCapability.get().disconnect()
    // A null device does nothing.
    null -> Unit
}
