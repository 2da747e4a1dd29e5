/*
 * Seeks the given device to positionMs; the cast path passes only the position, not the device.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingDevice

suspend fun CastingRepositoryImpl.seekDevice(dev: CastingDevice?, positionMs: Long) = when (dev) {
    is CastingDevice.DlnaRenderer -> avTransport.seek(dev, positionMs)
    is CastingDevice.GoogleCast -> castCapability.get().seek(positionMs)
    null -> Unit
}
