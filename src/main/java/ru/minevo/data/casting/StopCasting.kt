/*
 * Stops playback through the device's own transport: the Cast capability for Google Cast, AV
 * transport for DLNA, and nothing for null.
 */
package ru.minevo.data.casting

import ru.minevo.core.model.CastingDevice

internal suspend fun stopCasting(repo: CastingRepositoryImpl, dev: CastingDevice?): Any =
    when (dev) {
        is CastingDevice.GoogleCast ->
            (repo.castCapability.get() as GoogleCastCapability).stop()
        is CastingDevice.DlnaRenderer ->
            repo.avTransport.stop(dev)
        null -> Unit
    }
