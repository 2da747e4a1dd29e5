/*
 * Sends UPnP SOAP actions to a DLNA renderer. enrichDevice fetches the renderer's device
 * description and copies the AVTransport and RenderingControl control URLs onto the renderer.
 * Every later action reads those URLs from the renderer it is given, so it needs an enriched
 * renderer. Transport actions go through avTransport, which stops when that URL is null, and then
 * through soap, which builds the envelope and posts it synchronously with OkHttp. Network and HTTP
 * failures are logged and come back as false or null.
 */
package ru.minevo.data.casting

import android.content.Context
import android.util.Log
import kotlin.math.roundToInt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.minevo.core.model.CastingDevice
import ru.minevo.data.dlna.DidlLiteParser

/**
 * Controls a DLNA renderer over SOAP: AVTransport (SetAVTransportURI, Play, Pause, Stop, Seek,
 * GetPositionInfo) and RenderingControl (SetVolume), at the control URLs read from its device
 * description.
 */
class DlnaAvTransportController(
    private val okHttp: OkHttpClient,
    private val context: Context,
) {

    /**
     * Loads the renderer's description from its location. Returns the renderer with its name,
     * model and control URLs, or null when the description can't be loaded or parsed.
     */
    fun enrichDevice(device: CastingDevice): CastingDevice.DlnaRenderer? {
        // A device of any other kind yields null, and so does a renderer with no location URL.
        val renderer = device as? CastingDevice.DlnaRenderer ?: return null
        val location = renderer.locationUrl ?: return null
        return try {
            val req = Request.Builder().url(location).get().header("User-Agent", USER_AGENT).build()
            // execute blocks the calling thread, and use closes the response even when a check
            // throws.
            val xml = okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                resp.body?.string() ?: throw java.io.IOException("empty body")
            }
            val desc = DidlLiteParser.parseDeviceDescription(xml, location, context)
            // Services are matched by a ":AVTransport:" or ":RenderingControl:" substring, so any
            // service version matches. A missing service leaves its URL null, and the actions that
            // need it then fail.
            renderer.copy(
                name = desc.friendlyName,
                modelDescription = desc.modelDescription,
                avTransportUrl = desc.services.firstOrNull { it.serviceType.contains(":AVTransport:") }?.controlUrl,
                renderingControlUrl = desc.services
                    .firstOrNull { it.serviceType.contains(":RenderingControl:") }?.controlUrl,
            )
        } catch (e: Exception) {
            Log.w(TAG, "description of ${renderer.id} failed: ${e.message}")
            null
        }
    }

    fun setAvTransportUri(
        device: CastingDevice.DlnaRenderer,
        mediaUrl: String,
        title: String,
        artist: String,
        album: String,
        artworkUrl: String?,
        mimeType: String,
    ): Boolean {
        // The metadata is DIDL-Lite, sent escaped as the text of CurrentURIMetaData.
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escapeXml(title)}</dc:title>" +
            "<upnp:artist>${escapeXml(artist)}</upnp:artist>" +
            "<upnp:album>${escapeXml(album)}</upnp:album>" +
            (artworkUrl?.let { "<upnp:albumArtURI>${escapeXml(it)}</upnp:albumArtURI>" } ?: "") +
            "<upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mimeType:*\">${escapeXml(mediaUrl)}</res>" +
            "</item></DIDL-Lite>"
        // Metadata values are escaped twice: once inside the DIDL, then again when the whole DIDL
        // is escaped. An "&" in a title therefore goes out as "&amp;amp;".
        return avTransport(
            device, "SetAVTransportURI",
            "<CurrentURI>${escapeXml(mediaUrl)}</CurrentURI><CurrentURIMetaData>${escapeXml(didl)}</CurrentURIMetaData>",
        ) != null
    }

    fun play(device: CastingDevice.DlnaRenderer): Boolean =
        avTransport(device, "Play", "<Speed>1</Speed>") != null

    fun pause(device: CastingDevice.DlnaRenderer): Boolean = avTransport(device, "Pause", "") != null

    fun stop(device: CastingDevice.DlnaRenderer): Boolean = avTransport(device, "Stop", "") != null

    fun seek(device: CastingDevice.DlnaRenderer, positionMs: Long): Boolean {
        // Negative positions clamp to 0, and milliseconds are cut down to whole seconds.
        val s = positionMs.coerceAtLeast(0L) / 1000
        // Example: 3725400 ms is 3725 s; 3725 / 3600 = 1 and 125 / 60 = 2 with 5 left over, which
        // gives "1:02:05".
        val target = "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
        return avTransport(device, "Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>") != null
    }

    /** Playback position from GetPositionInfo (RelTime), or null when the renderer gives none. */
    fun getPosition(device: CastingDevice.DlnaRenderer): Long? {
        val answer = avTransport(device, "GetPositionInfo", "") ?: return null
        // Example: an answer holding <RelTime>0:03:07 gives 3 × 60000 + 7 × 1000 = 187000 ms.
        // Anything after the seconds digits is ignored.
        val m = REL_TIME.find(answer) ?: return null
        val (h, min, s) = m.destructured
        return h.toLong() * 3_600_000L + min.toLong() * 60_000L + s.toLong() * 1_000L
    }

    /** [volume] from 0 to 1, sent as RenderingControl's 0–100 Master volume. */
    fun setVolume(device: CastingDevice.DlnaRenderer, volume: Float): Boolean {
        val url = device.renderingControlUrl ?: return false
        // Example: 0.456 becomes 45.6 and rounds to 46. Values outside 0..1 are clamped first.
        val level = (volume.coerceIn(0f, 1f) * 100).roundToInt()
        return soap(
            url, RENDERING_CONTROL, "SetVolume",
            "<Channel>Master</Channel><DesiredVolume>$level</DesiredVolume>",
        ) != null
    }

    private fun avTransport(device: CastingDevice.DlnaRenderer, action: String, args: String): String? {
        // The URL is null until enrichDevice has found an AVTransport service for this renderer.
        val url = device.avTransportUrl ?: run {
            Log.w(TAG, "$action: no AVTransport on ${device.name}")
            return null
        }
        return soap(url, AV_TRANSPORT, action, args)
    }

    /** Posts one SOAP action with InstanceID 0; returns the answer body, or null on failure. */
    private fun soap(controlUrl: String, serviceType: String, action: String, args: String): String? {
        // Every action targets InstanceID 0, and its arguments are placed right after that
        // element.
        val envelope = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
  <s:Body><u:$action xmlns:u="$serviceType"><InstanceID>0</InstanceID>$args</u:$action></s:Body>
</s:Envelope>"""
        val req = Request.Builder()
            .url(controlUrl)
            .post(envelope.toRequestBody(MEDIA_TYPE_XML))
            .header("SOAPAction", "\"$serviceType#$action\"")
            .header("User-Agent", USER_AGENT)
            .build()
        return try {
            okHttp.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A successful answer with no body comes back as an empty string, which callers
                // still count as success because it is not null. A failed answer logs at most 300
                // characters of its body.
                if (resp.isSuccessful) body else {
                    Log.w(TAG, "$action: HTTP ${resp.code} ${body.take(300)}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "$action failed: ${e.message}")
            null
        }
    }

    /**
     * "&" is replaced first so that the entities added by the later replacements are not escaped
     * again.
     */
    private fun escapeXml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    private companion object {
        const val TAG = "DlnaAvTransport"
        const val USER_AGENT = "Minevo/1.0 Android"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
        val MEDIA_TYPE_XML = "text/xml; charset=utf-8".toMediaType()
        // The hours may have any number of digits, while minutes and seconds have one or two.
        // Whitespace after the opening tag is allowed.
        val REL_TIME = Regex("""<RelTime>\s*(\d+):(\d{1,2}):(\d{1,2})""")
    }
}
