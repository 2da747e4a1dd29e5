package ru.minevo.core.repository

import kotlinx.coroutines.flow.Flow

import ru.minevo.core.model.DlnaBrowseResult
import ru.minevo.core.model.DlnaDevice
import ru.minevo.core.model.DlnaDiscoveryState

/**
 * Contract for DLNA/UPnP device discovery and ContentDirectory browsing.
 */
interface DlnaRepository {

    /** Discover DLNA devices on the network. */
    fun discover(): Flow<DlnaDiscoveryState>

    /** Stop an active discovery scan. */
    fun stopDiscovery()

    /**
     * Browse a ContentDirectory container on the remote device.
     *
     * @param device The DLNA device to browse.
     * @param objectId ID of the container to browse.
     */
    suspend fun browse(device: DlnaDevice, objectId: String): DlnaBrowseResult?

    /**
     * Look up a previously-discovered device by UDN.
     * Returns null if not currently known.
     */
    fun getDeviceByUdn(udn: String): DlnaDevice?

    /**
     * Locate a specific device by UDN, waiting at most [timeoutMs].
     * Returns null if the device isn't found in time.
     */
    suspend fun findDeviceByUdn(udn: String, timeoutMs: Long = 12_000): DlnaDevice?
}
