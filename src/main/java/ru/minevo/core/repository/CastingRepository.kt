/*
 * Controls playback on a remote cast receiver: discover devices, connect to one, load a proxied
 * file, then drive transport and volume. Discovery and connection state are StateFlows, so their
 * current value can be read at any time, while trackEnded has no current value and only signals
 * each finished track.
 */
package ru.minevo.core.repository

import android.net.Uri

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.CastingDiscoveryState

interface CastingRepository {
    val discoveryState: StateFlow<CastingDiscoveryState>
    val connectionState: StateFlow<CastingConnectionState>

    /** Emits when the receiver finishes the currently loaded track. */
    val trackEnded: Flow<Unit>

    suspend fun startDiscovery()
    suspend fun stopDiscovery()
    suspend fun connect(device: CastingDevice): Boolean
    suspend fun disconnect()
    /**
     * autoPlay defaults to true, so playback starts on load unless the caller passes false.
     */
    suspend fun setProxyFile(
        uri: Uri,
        title: String,
        artist: String,
        album: String,
        artworkUri: Uri?,
        fileName: String,
        autoPlay: Boolean = true,
        sourceId: String? = null,
        sourcePath: String? = null
    ): Boolean
    suspend fun play()
    suspend fun pause()
    suspend fun stop()
    suspend fun seek(positionMs: Long)
    suspend fun setVolume(volume: Float)
    /**
     * Null means no position is available, so callers need a fallback.
     */
    suspend fun getPositionMs(): Long?
}
