/*
 * Each mirror's requests run on a daemon thread pool and go through handle with that mirror's own
 * port, so the station URLs it returns point back at the mirror that was asked. All mirrors share
 * one station list: 6 countries by 6 genres by 10 stations, 360 in all, built the same way on
 * every run, with each UUID derived from the station's name. The search, topvote and counts
 * endpoints all start from visible, which drops stations whose last check failed when
 * hidebroken=true. Search and topvote then cut their sorted result with offset and limit in page,
 * while counts applies only limit.
 */
package ru.minevo.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stand-in for the radio-browser web API and its radio streams, which can't be reached here.
 *
 * Serves, on 127.0.0.1, one HTTP server per mirror over one station list it builds:
 * `/json/servers`, `/json/stations/search` (name, country, tag, bitrateMin, bitrateMax, order,
 * reverse, hidebroken, offset, limit), `/json/stations/topvote`, `/json/countries` and
 * `/json/tags`. Each station's URL points back here at `/stream/{uuid}`: a short WAV tone of its
 * own pitch, with ICY metadata (StreamTitle) interleaved when the request sends `Icy-MetaData: 1`.
 *
 * Started in-process by the tests and the launcher; the app is pointed at it with the system
 * property `minevo.radio.servers` = [baseUrls] joined by commas.
 */
class RadioBrowserStub(mirrors: Int = 2) : Closeable {

    class Station(
        val uuid: String,
        val name: String,
        val country: String,
        val countryCode: String,
        val language: String,
        val tags: List<String>,
        val bitrate: Int,
        val votes: Int,
        val clickCount: Int,
        val lastCheckOk: Boolean,
        val toneHz: Int,
    )

    private val gson = Gson()
    private val servers = List(mirrors) {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "radio-stub").apply { isDaemon = true } }
            createContext("/") { exchange ->
                try { handle(exchange, address.port) } finally { exchange.close() }
            }
            start()
        }
    }

    /** Base URL of each mirror, with a trailing slash. */
    val baseUrls: List<String> = servers.map { "http://127.0.0.1:${it.address.port}/" }

    val stations: List<Station> = buildStations()

    override fun close() = servers.forEach { it.stop(0) }

    private fun handle(exchange: HttpExchange, port: Int) {
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        when {
            path == "/json/servers" ->
                json(exchange, servers.map { mapOf("name" to "127.0.0.1:${it.address.port}") })
            path == "/json/stations/search" -> json(exchange, search(query).map { toJson(it, port) })
            path == "/json/stations/topvote" ->
                json(exchange, page(visible(query).sortedByDescending { it.votes }, query).map { toJson(it, port) })
            path == "/json/countries" -> json(exchange, counts(query) { listOf(it.country) })
            path == "/json/tags" -> json(exchange, counts(query) { it.tags })
            path.startsWith("/stream/") -> {
                val station = stations.firstOrNull { it.uuid == path.removePrefix("/stream/") }
                if (station == null) exchange.sendResponseHeaders(404, -1) else stream(exchange, station)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun search(q: Map<String, String>): List<Station> {
        val name = q["name"]
        val country = q["country"]
        val tag = q["tag"]
        val min = q["bitrateMin"]?.toIntOrNull() ?: 0
        val max = q["bitrateMax"]?.toIntOrNull() ?: Int.MAX_VALUE
        val found = visible(q).filter { s ->
            (name == null || s.name.contains(name, ignoreCase = true)) &&
                (country == null || s.country.contains(country, ignoreCase = true)) &&
                (tag == null || s.tags.any { it.contains(tag, ignoreCase = true) }) &&
                s.bitrate in min..max
        }
        val ordered = when (q["order"]) {
            "votes" -> found.sortedBy { it.votes }
            "clickcount" -> found.sortedBy { it.clickCount }
            "bitrate" -> found.sortedBy { it.bitrate }
            "country" -> found.sortedBy { it.country }
            else -> found.sortedBy { it.name.lowercase() }
        }
        return page(if (q["reverse"] == "true") ordered.reversed() else ordered, q)
    }

    private fun visible(q: Map<String, String>) =
        if (q["hidebroken"] == "true") stations.filter { it.lastCheckOk } else stations

    private fun page(list: List<Station>, q: Map<String, String>): List<Station> =
        list.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)

    private fun counts(q: Map<String, String>, keys: (Station) -> List<String>): List<Map<String, Any>> {
        val byName = visible(q).flatMap(keys).groupingBy { it }.eachCount().toList()
        val ordered = if (q["order"] == "stationcount") byName.sortedBy { it.second } else byName.sortedBy { it.first }
        return (if (q["reverse"] == "true") ordered.reversed() else ordered)
            .take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
            .map { (name, count) -> mapOf("name" to name, "stationcount" to count) }
    }

    private fun toJson(s: Station, port: Int): Map<String, Any> {
        val url = "http://127.0.0.1:$port/stream/${s.uuid}"
        return mapOf(
            "stationuuid" to s.uuid, "name" to s.name, "url" to url, "url_resolved" to url,
            "homepage" to "http://127.0.0.1:$port/", "favicon" to "", "tags" to s.tags.joinToString(","),
            "country" to s.country, "countrycode" to s.countryCode, "language" to s.language,
            "codec" to "WAV", "bitrate" to s.bitrate, "votes" to s.votes, "clickcount" to s.clickCount,
            "lastcheckok" to if (s.lastCheckOk) 1 else 0,
        )
    }

    private fun json(exchange: HttpExchange, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A few seconds of a 16-bit mono tone as WAV; with ICY, a metadata block every [META_INT] bytes. */
    private fun stream(exchange: HttpExchange, station: Station) {
        val audio = wavTone(station.toneHz)
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.responseHeaders.add("icy-name", station.name)
        if (icy) exchange.responseHeaders.add("icy-metaint", META_INT.toString())
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        if (!icy) {
            out.write(audio)
            return
        }
        val title = "StreamTitle='${station.name} - ${station.toneHz} Hz';".toByteArray(Charsets.UTF_8)
        val blocks = (title.size + 15) / 16
        var pos = 0
        while (pos < audio.size) {
            val n = minOf(META_INT, audio.size - pos)
            out.write(audio, pos, n)
            pos += n
            if (n == META_INT) {
                out.write(blocks)
                out.write(title.copyOf(blocks * 16))
            }
        }
    }

    private fun wavTone(hz: Int): ByteArray {
        val samples = SAMPLE_RATE * SECONDS
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) {
            pcm.putShort((sin(2 * PI * hz * i / SAMPLE_RATE) * 8000).toInt().toShort())
        }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }
        return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** Every country has [PER_PAIR] stations of every genre, named after its city. */
    private fun buildStations(): List<Station> {
        val countries = listOf(
            listOf("Germany", "DE", "german", "Berlin"), listOf("France", "FR", "french", "Paris"),
            listOf("Netherlands", "NL", "dutch", "Amsterdam"), listOf("Austria", "AT", "german", "Vienna"),
            listOf("The United States Of America", "US", "english", "Chicago"),
            listOf("Russia", "RU", "russian", "Moscow"),
        )
        val genres = listOf("jazz", "rock", "classical", "pop", "news", "electronic")
        val bitrates = listOf(64, 96, 128, 192, 256, 320)
        var i = 0
        return countries.flatMap { (country, code, language, city) ->
            genres.flatMap { genre ->
                (1..PER_PAIR).map { n ->
                    val name = "$city ${genre.replaceFirstChar { it.uppercase() }} $n"
                    i++
                    Station(
                        uuid = UUID.nameUUIDFromBytes(name.toByteArray()).toString(), name = name,
                        country = country, countryCode = code, language = language,
                        tags = listOf(genre, city.lowercase()), bitrate = bitrates[i % bitrates.size],
                        votes = i * 7919 % 1000, clickCount = i * 104729 % 500, lastCheckOk = i % 13 != 0,
                        toneHz = 220 + i % 24 * 20,
                    )
                }
            }
        }
    }

    private companion object {
        const val PER_PAIR = 10
        const val META_INT = 8192
        const val SAMPLE_RATE = 22050
        const val SECONDS = 3
    }
}
