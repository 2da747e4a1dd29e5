/*
 * Fetches a UPnP device description with an HTTP GET and calls ContentDirectory Browse with a SOAP
 * POST, both through a copy of the given OkHttp client that has its own timeouts.
 * loadDeviceDescription parses the description, looks for the ContentDirectory service and copies
 * its control URL onto the device. browseDirectory then posts to that URL, pulls the escaped
 * DIDL-Lite out of the Result element, unescapes it and hands it to DidlLiteParser. A device that
 * has not been through loadDeviceDescription has no control URL, so browsing it returns null. Most
 * failures are logged and returned as null rather than thrown.
 */
package ru.minevo.data.dlna

import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.xmlpull.v1.XmlPullParserException

import ru.minevo.core.model.DlnaBrowseResult
import ru.minevo.core.model.DlnaDevice

/**
 * Тонкий слой GET / SOAP поверх OkHttp.
 */
class DlnaHttpClient(
    okHttp: OkHttpClient,
    private val context: Context,
) {
    /**
     * newBuilder shares the connection pool and dispatcher of the passed client, but these
     * timeouts apply only to calls made here.
     */
    private val okHttp = okHttp.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // Таймаут уровня вызова: даже если что-то повиснет, запрос точно
        // прервётся через 25 секунд.
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Скачать и распарсить device description. Возвращает обновлённый DlnaDevice. */
    fun loadDeviceDescription(raw: DlnaDevice): DlnaDevice? {
        Log.i(TAG, "loadDeviceDescription: ${raw.locationUrl}")
        // Any exception from the GET yields null, including the IOException that getXml throws for
        // a non-2xx status or a missing body.
        val xml = try { getXml(raw.locationUrl) } catch (e: Exception) {
            Log.w(TAG, "device description fetch failed: ${raw.locationUrl} — ${e.message}")
            return null
        }
        Log.d(TAG, "device description XML: ${xml.length} bytes, head=${xml.take(160)}")
        val desc = try { DidlLiteParser.parseDeviceDescription(xml, raw.locationUrl, context) }
        catch (e: Exception) {
            Log.w(TAG, "device description parse failed: ${e.message}")
            return null
        }
        Log.i(TAG, "parsed: friendlyName='${desc.friendlyName}', modelDescription=${desc.modelDescription}, " +
            "services=${desc.services.size}: ${desc.services.joinToString { "${it.serviceType.substringAfterLast(':')}→${it.controlUrl}" }}")
        // The match is exact on the version 1 type string, so a device that lists only
        // ContentDirectory:2 is reported as having no ContentDirectory.
        val cdService = desc.services.firstOrNull {
            it.serviceType == CONTENT_DIRECTORY_SERVICE_TYPE
        }
        // copy keeps locationUrl and every other field of raw; only the parsed values are
        // replaced.
        return raw.copy(
            friendlyName = desc.friendlyName,
            modelDescription = desc.modelDescription,
            contentDirectoryControlUrl = cdService?.controlUrl,
            hasContentDirectory = cdService != null,
        )
    }

    /** Вызвать ContentDirectory.Browse для заданного objectId. */
    fun browseDirectory(device: DlnaDevice, objectId: String): DlnaBrowseResult? {
        // The URL is null when the description had no matching service, or when the device was
        // never passed through loadDeviceDescription.
        val controlUrl = device.contentDirectoryControlUrl ?: run {
            Log.w(TAG, "browse: no ContentDirectory on ${device.friendlyName}")
            return null
        }
        // The header value carries literal quotes, giving
        // "urn:schemas-upnp-org:service:ContentDirectory:1#Browse" with the quotes included.
        val soapAction = "\"$CONTENT_DIRECTORY_SERVICE_TYPE#Browse\""
        val envelope = buildBrowseEnvelope(objectId)

        val req = Request.Builder()
            .url(controlUrl)
            .post(envelope.toRequestBody(MEDIA_TYPE_XML))
            .header("SOAPAction", soapAction)
            .header("Content-Type", "text/xml; charset=\"utf-8\"")
            .header("User-Agent", "Minevo/1.0 Android")
            .build()
        val body = try {
            // use closes the response on every path, including the early return null inside the
            // block.
            okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "browse SOAP HTTP ${resp.code} for ${device.friendlyName}")
                    return null
                }
                resp.body?.string() ?: return null
            }
        } catch (e: java.io.IOException) {
            Log.w(TAG, "browse network error: ${e.message}")
            return null
        }
        // body — это SOAP-envelope; внутри тег <Result> с HTML-escaped DIDL-Lite XML.
        val didlLite = extractDidlLite(body) ?: run {
            Log.w(TAG, "browse: no <Result> in SOAP response; full SOAP=${body.take(500)}")
            return null
        }
        Log.i(TAG, "browse '${device.friendlyName}' object=$objectId DIDL-Lite " +
            "(${didlLite.length} bytes):\n$didlLite")
        // Only XmlPullParserException is turned into null; any other exception from the parser
        // reaches the caller.
        return try { DidlLiteParser.parseDidlLite(didlLite, context) }
        catch (e: XmlPullParserException) {
            Log.w(TAG, "DIDL-Lite parse failed: ${e.message}")
            null
        }
    }

    // ---------- private ---------- //

    private fun getXml(url: String): String {
        val req = Request.Builder().url(url).get().header("User-Agent", "Minevo/1.0 Android").build()
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            return resp.body?.string() ?: throw java.io.IOException("empty body")
        }
    }

    /**
     * StartingIndex 0 with RequestedCount 0 asks for all direct children in one response, so no
     * paging is done here. Only objectId is escaped before it is put into the envelope.
     */
    private fun buildBrowseEnvelope(objectId: String): String = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
  <s:Body>
    <u:Browse xmlns:u="$CONTENT_DIRECTORY_SERVICE_TYPE">
      <ObjectID>${escapeXml(objectId)}</ObjectID>
      <BrowseFlag>BrowseDirectChildren</BrowseFlag>
      <Filter>*</Filter>
      <StartingIndex>0</StartingIndex>
      <RequestedCount>0</RequestedCount>
      <SortCriteria></SortCriteria>
    </u:Browse>
  </s:Body>
</s:Envelope>"""

    /**
     * The regex is non-greedy, so if the response has several Result elements, only the first one
     * is used.
     */
    private fun extractDidlLite(soapResponse: String): String? {
        // Ищем <Result>...</Result> — внутри escaped XML. OkHttp body нам
        // вернёт строку без разэкранирования, поэтому регэкспом вытаскиваем и HTML-декодируем.
        val m = RESULT_TAG.find(soapResponse) ?: return null
        val escaped = m.groupValues[1]
        return unescapeXml(escaped)
    }

    /**
     * & is replaced first so the & inside the &lt; and &gt; added later is not escaped again.
     * Quotes are left as is because the value only goes into element text.
     */
    private fun escapeXml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * &amp; is decoded last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;", not
     * "<". Decoding it first would turn that text into markup.
     */
    private fun unescapeXml(s: String): String = s
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&amp;", "&")

    companion object {
        private const val TAG = "DlnaHttpClient"
        const val CONTENT_DIRECTORY_SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1"
        private val MEDIA_TYPE_XML = "text/xml; charset=utf-8".toMediaType()
        // [\s\S] is used instead of a dot because a dot does not match newlines by default, and
        // the escaped DIDL-Lite can span several lines.
        private val RESULT_TAG = Regex("<Result>([\\s\\S]*?)</Result>", RegexOption.IGNORE_CASE)
    }
}
