/*
 * Turns UPnP XML into model objects: a device description becomes a friendly name, an optional
 * model description and a list of services whose control URLs are resolved against a base URL, and
 * a DIDL-Lite browse response becomes containers and audio items. Each public entry point builds a
 * pull parser with namespace processing off and walks every event. On a service, container or item
 * start tag, a helper consumes events up to that element's own end tag and returns, and the outer
 * loop resumes from there. Missing names and titles fall back to string resources read through the
 * passed Context.
 */
package ru.minevo.data.dlna

import android.content.Context
import android.util.Xml
import java.io.StringReader
import java.net.URI
import org.xmlpull.v1.XmlPullParser
import ru.minevo.R
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.DlnaBrowseResult
import ru.minevo.core.model.DlnaContainer
import ru.minevo.core.model.DlnaItem

object DidlLiteParser {

    /**
     * Items whose class text does not start with this prefix are dropped, e.g.
     * "object.item.audioItem.musicTrack" is kept and "object.item.videoItem" is not.
     */
    private const val AUDIO_ITEM_CLASS_PREFIX = "object.item.audioItem"

    /**
     * Anchored only at the start, so any text after the matched H:MM:SS and optional fraction is
     * ignored.
     */
    private val DURATION_REGEX = Regex("""^(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d+))?""")

    data class DeviceDescription(
        val friendlyName: String,
        val modelDescription: String?,
        val services: List<UpnpService>
    )

    data class UpnpService(
        val serviceType: String,
        val controlUrl: String
    )

    /**
     * The whole document is scanned, so a later friendlyName or modelDescription tag overwrites an
     * earlier one. A blank model description becomes null.
     */
    fun parseDeviceDescription(
        xml: String,
        baseUrl: String,
        context: Context
    ): DeviceDescription {
        val parser = newParser(xml)
        var friendlyName = ""
        var modelDescription: String? = null
        val services = mutableListOf<UpnpService>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Names are compared exactly here, so a prefixed tag such as "x:service" is not
                // recognised, unlike the suffix checks used for DIDL-Lite.
                when (parser.name) {
                    "friendlyName" -> friendlyName = parser.nextText().trim()
                    "modelDescription" -> modelDescription = parser.nextText().trim()
                        .takeIf { it.isNotEmpty() }
                    "service" -> parseService(parser, baseUrl)?.let(services::add)
                }
            }
            event = parser.next()
        }
        return DeviceDescription(
            friendlyName = friendlyName.ifEmpty { context.getString(R.string.app_dlna_device) },
            modelDescription = modelDescription,
            services = services
        )
    }

    /**
     * Must be called with the parser on a service start tag. It returns with the parser on the
     * matching end tag, so the caller's next() moves past the service. Returns null when either
     * field is missing.
     */
    private fun parseService(parser: XmlPullParser, baseUrl: String): UpnpService? {
        var serviceType = ""
        var controlUrl = ""
        val depth = parser.depth
        var event = parser.next()
        // An end tag reports the same depth as its start tag, so a nested element also named
        // service cannot end the loop early.
        while (!(event == XmlPullParser.END_TAG && parser.name == "service" && parser.depth == depth)) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "serviceType" -> serviceType = parser.nextText().trim()
                    "controlURL" -> controlUrl = parser.nextText().trim()
                }
            }
            event = parser.next()
        }
        if (serviceType.isEmpty() || controlUrl.isEmpty()) return null
        return UpnpService(serviceType, resolveUrl(baseUrl, controlUrl))
    }

    /**
     * Containers are sorted case-insensitively by title, while items keep document order.
     * totalMatches counts only the entries that survived parsing, e.g. 3 containers and 5 kept
     * items give 8.
     */
    fun parseDidlLite(xml: String, context: Context): DlnaBrowseResult {
        val parser = newParser(xml)
        val containers = mutableListOf<DlnaContainer>()
        val items = mutableListOf<DlnaItem>()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "container" -> parseContainer(parser, context)?.let(containers::add)
                    "item" -> parseItem(parser, context)?.let(items::add)
                }
            }
            event = parser.next()
        }

        return DlnaBrowseResult(
            containers = containers.sortedBy { it.title.lowercase() },
            items = items,
            totalMatches = containers.size + items.size
        )
    }

    /**
     * Attributes are read before the parser moves, because they belong to the current start tag. A
     * missing or non-numeric childCount becomes -1. A container with no id still has its events
     * consumed, so the walk stays aligned.
     */
    private fun parseContainer(parser: XmlPullParser, context: Context): DlnaContainer? {
        val id = parser.getAttributeValue(null, "id").orEmpty()
        val parentId = parser.getAttributeValue(null, "parentID").orEmpty()
        val childCount = parser.getAttributeValue(null, "childCount")?.toIntOrNull() ?: -1
        var title = ""
        var artworkUrl: String? = null

        val depth = parser.depth
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.depth == depth && nameIs(parser, "container"))) {
            if (event == XmlPullParser.START_TAG) {
                when {
                    nameEndsWith(parser, "title") -> title = parser.nextText().trim()
                    // The first non-empty artwork URL wins: an empty one leaves artworkUrl null,
                    // so a later tag can still set it. Once it is set, later albumArtURI tags
                    // match no branch and their text is skipped by next().
                    nameEndsWith(parser, "albumArtURI") && artworkUrl == null ->
                        artworkUrl = parser.nextText().trim().takeIf { it.isNotEmpty() }
                }
            }
            event = parser.next()
        }
        if (id.isEmpty()) return null
        return DlnaContainer(
            id = id,
            parentId = parentId,
            title = title.ifEmpty { context.getString(R.string.app_dlna_folder) },
            childCount = childCount,
            artworkUri = artworkUrl
        )
    }

    /**
     * Fields start at "unknown" values: duration 0 and size -1. The first non-empty text of an
     * artist or creator element fills the artist, whichever comes first in the document.
     */
    private fun parseItem(parser: XmlPullParser, context: Context): DlnaItem? {
        val id = parser.getAttributeValue(null, "id").orEmpty()
        parser.getAttributeValue(null, "parentID").orEmpty()

        var title = ""
        var artist = ""
        var album = ""
        var upnpClass = ""
        var artworkUrl: String? = null
        var resUrl = ""
        var resMime: String? = null
        var resDurationMs = 0L
        var resFileSize = -1L

        val depth = parser.depth
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.depth == depth && nameIs(parser, "item"))) {
            if (event == XmlPullParser.START_TAG) {
                when {
                    nameEndsWith(parser, "title") -> title = parser.nextText().trim()
                    nameEndsWith(parser, "class") -> upnpClass = parser.nextText().trim()
                    nameEndsWith(parser, "artist") && artist.isEmpty() ->
                        artist = parser.nextText().trim()
                    nameEndsWith(parser, "creator") && artist.isEmpty() ->
                        artist = parser.nextText().trim()
                    nameEndsWith(parser, "album") && album.isEmpty() ->
                        album = parser.nextText().trim()
                    nameEndsWith(parser, "albumArtURI") && artworkUrl == null ->
                        artworkUrl = parser.nextText().trim().takeIf { it.isNotEmpty() }
                    // Attributes are read before nextText(), because nextText() moves the parser
                    // off the start tag.
                    nameEndsWith(parser, "res") -> {
                        val protocolInfo = parser.getAttributeValue(null, "protocolInfo").orEmpty()
                        val size = parser.getAttributeValue(null, "size")?.toLongOrNull() ?: -1L
                        val durationAttr = parser.getAttributeValue(null, "duration")
                        val url = parser.nextText().trim()
                        // Only the first audio resource of the item is used
                        if (resUrl.isEmpty() && url.isNotEmpty() && isAudioProtocolInfo(protocolInfo)) {
                            resUrl = url
                            resMime = extractMime(protocolInfo)
                            resFileSize = size
                            resDurationMs = parseDurationMs(durationAttr)
                        }
                    }
                }
            }
            event = parser.next()
        }

        if (id.isEmpty() || resUrl.isEmpty()) return null
        // An empty or missing class also fails this check, so the item is dropped.
        if (!upnpClass.startsWith(AUDIO_ITEM_CLASS_PREFIX)) return null

        return DlnaItem(
            id = id,
            title = title.ifEmpty { context.getString(R.string.app_dlna_untitled) },
            artist = artist,
            album = album,
            resUrl = resUrl,
            mimeType = resMime,
            durationMs = resDurationMs,
            sizeBytes = resFileSize,
            artworkUri = artworkUrl,
            audioFormat = guessFormat(resMime, resUrl)
        )
    }

    // Missing or unparsable protocol info is treated as audio
    private fun isAudioProtocolInfo(protocolInfo: String): Boolean {
        // The third colon-separated field holds the content format. "http-get:*:audio/flac:*"
        // counts as audio, while "http-get:*:video/mp4:*" and "http-get:*:*:*" do not. A string
        // with fewer than three fields counts as audio.
        if (protocolInfo.isEmpty()) return true
        val mime = protocolInfo.split(':').getOrNull(2)?.lowercase() ?: return true
        return mime.startsWith("audio/") || mime == "audio"
    }

    /**
     * Returns the third field unless it is blank or "*", e.g. "http-get:*:audio/mpeg:*" gives
     * "audio/mpeg".
     */
    private fun extractMime(protocolInfo: String): String? {
        if (protocolInfo.isEmpty()) return null
        val parts = protocolInfo.split(':')
        return parts.getOrNull(2)?.takeUnless { it.isBlank() || it == "*" }
    }

    /**
     * "1:02:03.45" gives 3_600_000 + 120_000 + 3_000 + 450 = 3_723_450. The fraction "45" is cut
     * to three digits and padded to "450". When the optional group did not match its value is
     * empty, so frac stays 0. An hour value too large for Long throws, and the catch returns 0.
     */
    private fun parseDurationMs(durationStr: String?): Long {
        if (durationStr.isNullOrBlank()) return 0L
        val match = DURATION_REGEX.find(durationStr.trim()) ?: return 0L
        return try {
            val h = match.groupValues[1].toLong()
            val m = match.groupValues[2].toLong()
            val s = match.groupValues[3].toLong()
            // Fractional seconds, normalized to milliseconds
            val frac = match.groupValues.getOrNull(4)
                ?.takeIf { it.isNotBlank() }
                ?.take(3)
                ?.padEnd(3, '0')
                ?.toLongOrNull() ?: 0L
            h * 3_600_000L + m * 60_000L + s * 1_000L + frac
        } catch (_: Throwable) {
            0L
        }
    }

    private fun guessFormat(mime: String?, resUrl: String): AudioFormat {
        when (mime?.lowercase()) {
            "audio/mpeg" -> return AudioFormat.MP3
            "audio/mp3" -> return AudioFormat.MP3
            "audio/mp4", "audio/m4a", "audio/aac", "audio/x-m4a" -> return AudioFormat.M4A
            "audio/ogg", "application/ogg" -> return AudioFormat.OGG
            "audio/x-wav", "audio/wav", "audio/wave" -> return AudioFormat.WAV
            "audio/flac", "audio/x-flac" -> return AudioFormat.FLAC
            "audio/x-aiff", "audio/aiff" -> return AudioFormat.AIFF
            "audio/x-ape", "audio/ape" -> return AudioFormat.APE
            "audio/x-wavpack", "audio/wavpack" -> return AudioFormat.WAVPACK
            "audio/x-dff", "audio/x-dsd", "audio/x-dsf", "audio/dsd" -> return AudioFormat.DSD
            "audio/opus", "audio/x-opus+ogg" -> return AudioFormat.OPUS
        }
        val extFormat = AudioFormat.fromExtension(resUrl.substringBefore('?').substringAfterLast('/'))
        if (extFormat != AudioFormat.UNKNOWN) return extFormat
        return AudioFormat.UNKNOWN
    }

    private fun resolveUrl(baseUrl: String, controlUrl: String): String {
        if (controlUrl.startsWith("http://", ignoreCase = true) ||
            controlUrl.startsWith("https://", ignoreCase = true)
        ) {
            return controlUrl
        }
        // Fall back to manual joining when the base URL cannot be parsed as a URI
        return runCatching { URI(baseUrl).resolve(controlUrl).toString() }.getOrNull()
            ?: run {
                // Without "://" the scheme defaults to "http" and rest is the whole base string.
                val scheme = baseUrl.substringBefore("://", "http")
                val rest = baseUrl.substringAfter("://")
                val host = rest.substringBefore('/')
                // The directory part of the base path: "host/a/b/desc.xml" gives "a/b", while
                // "host/desc.xml" or a bare "host" gives "", which becomes null.
                val basePathRaw = rest.substringAfter('/').substringBeforeLast('/', "")
                val basePath: String? = basePathRaw.ifEmpty { null }
                when {
                    controlUrl.startsWith('/') -> "$scheme://$host$controlUrl"
                    basePath != null -> "$scheme://$host/$basePath/$controlUrl"
                    else -> "$scheme://$host/$controlUrl"
                }
            }
    }

    /**
     * With namespaces off, tag names keep their prefixes, such as "dc:title", which is why the
     * DIDL-Lite helpers compare by suffix.
     */
    private fun newParser(xml: String): XmlPullParser {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        return parser
    }

    // Matches the tag name with or without a namespace prefix
    private fun nameIs(parser: XmlPullParser, name: String): Boolean =
        parser.name.let { it == name || it.endsWith(":$name") }

    /**
     * Same test as nameIs: "dc:title" matches "title", but "subtitle" does not, because a colon
     * must come before the suffix.
     */
    private fun nameEndsWith(parser: XmlPullParser, suffix: String): Boolean =
        parser.name.let { it == suffix || it.endsWith(":$suffix") }
}
