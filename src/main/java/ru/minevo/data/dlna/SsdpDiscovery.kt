/*
 * Turns each result of the shared SsdpClient into a DlnaDiscoveryState.Devices update. The client
 * emits entries that pair a location URL with a UDN. Each entry becomes a DlnaDevice that holds
 * only those two values, and it is named after the location's host, or after the UDN when no host
 * can be read. stop() hands off to the client.
 */
package ru.minevo.data.dlna

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.DlnaDevice
import ru.minevo.core.model.DlnaDiscoveryState

/**
 * SSDP discovery of DLNA media servers through the shared [SsdpClient]. Each answer becomes a raw
 * [DlnaDevice]; its description (name, ContentDirectory) is loaded later by the repository.
 */
class SsdpDiscovery(appContext: Context) {

    /**
     * The client searches for both the MediaServer device type and the ContentDirectory service
     * type.
     */
    private val client = SsdpClient(
        appContext = appContext,
        searchTargets = listOf(MEDIA_SERVER_ST, CONTENT_DIRECTORY_ST),
        multicastLockTag = "minevo-dlna",
        logTag = TAG,
    )

    fun discover(): Flow<DlnaDiscoveryState> =
        client.discover().map { byLocation ->
            if (byLocation.isEmpty()) {
                // An empty result still emits an empty Devices list instead of being skipped.
                DlnaDiscoveryState.Devices(emptyList())
            } else {
                DlnaDiscoveryState.Devices(
                    byLocation.map { (location, udn) ->
                        DlnaDevice(
                            udn = udn,
                            friendlyName = SsdpClient.hostOf(location) ?: udn,
                            modelDescription = null,
                            locationUrl = location,
                            contentDirectoryControlUrl = null,
                            hasContentDirectory = false,
                        )
                    },
                )
            }
        }

    fun stop() = client.stop()

    private companion object {
        const val TAG = "SsdpDiscovery"
        const val MEDIA_SERVER_ST = "urn:schemas-upnp-org:device:MediaServer:1"
        const val CONTENT_DIRECTORY_ST = DlnaHttpClient.CONTENT_DIRECTORY_SERVICE_TYPE
    }
}
