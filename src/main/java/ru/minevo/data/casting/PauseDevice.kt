/*
 * Pauses playback on the given device, with separate paths for DLNA and cast.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingDevice

suspend fun CastingRepositoryImpl.pauseDevice(dev: CastingDevice?) = when (dev) {
    is CastingDevice.DlnaRenderer -> avTransport.pause(dev)
    is CastingDevice.GoogleCast -> castCapability.get().pause()
    // A null device does nothing.
    null -> Unit
}
