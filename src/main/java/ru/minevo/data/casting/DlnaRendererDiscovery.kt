package ru.minevo.data.casting

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.CastingDiscoveryState
import ru.minevo.data.dlna.SsdpClient

/**
 * SSDP-обнаружение устройств типа
 * `urn:schemas-upnp-org:device:MediaRenderer:1` (DLNA).
 *
 * Обнаруженное устройство автоматически порождает
 * [CastingDevice.DlnaRenderer]. Здесь — только протокол
 * обнаружения, через общий [SsdpClient].
 */
class DlnaRendererDiscovery(appContext: Context) {

    private val client = SsdpClient(
        appContext = appContext,
        searchTargets = listOf(MEDIA_RENDERER_ST),
        multicastLockTag = "minevo-casting",
        logTag = TAG,
    )

    /** Обнаруживает MediaRenderer DLNA-устройства. */
    fun discover(): Flow<CastingDiscoveryState> =
        client.discover().map { byLocation ->
            if (byLocation.isEmpty()) {
                // An empty result is reported as still searching rather than as an empty device
                // list.
                CastingDiscoveryState.Searching
            } else {
                // One renderer per location, its id the UDN that answered. Until its description
                // is loaded it is named after the location's host; when no host can be read, after
                // the last 12 characters of the UDN, or all of it if shorter.
                CastingDiscoveryState.Devices(
                    byLocation.map { (location, udn) -> renderer(location, udn) },
                )
            }
        }

    /** Passive scan: renderers that announce themselves with SSDP NOTIFY. */
    fun scanNotify(): Flow<CastingDevice> =
        client.notifications().map { (location, udn) -> renderer(location, udn) }

    private fun renderer(location: String, udn: String) = CastingDevice.DlnaRenderer(
        id = udn,
        name = SsdpClient.hostOf(location) ?: udn.takeLast(12),
        locationUrl = location,
    )

    /** Останавливает активное обнаружение. */
    fun stop() = client.stop()

    private companion object {
        const val TAG = "DlnaRendererDisc"
        const val MEDIA_RENDERER_ST = "urn:schemas-upnp-org:device:MediaRenderer:1"
    }
}
