/*
 * Loads radio stations, countries and tags from radio-browser API mirrors, moving to another
 * mirror when a request throws. Each public query calls ensureWorkingServer, then tries servers
 * with the current one first, calling setServer for each so that baseUrl and its Retrofit api
 * change together. The first server that answers without an exception supplies the result and
 * stays current for later calls; if all fail, an empty list is returned. The mirror list is
 * fetched once with a short-timeout client and cached in cachedServers.
 */
package ru.minevo.data.radio

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.minevo.core.model.RadioStation
import ru.minevo.core.repository.RadioStationRepository
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RadioStationRepositoryImpl @Inject constructor(
    private val okHttpClient: OkHttpClient
) : RadioStationRepository {

    companion object {
        /** System property: comma-separated base URLs that stand in for the hosts below. */
        private const val SERVERS_PROPERTY = "minevo.radio.servers"
        private val ALL_SERVERS_URL: String
            get() = System.getProperty(SERVERS_PROPERTY)?.substringBefore(',')?.removeSuffix("/")
                ?: "https://all.api.radio-browser.info"
        /**
         * Re-read from the system property on each access; entries are split on commas and not
         * trimmed.
         */
        private val FALLBACK_SERVERS: List<String>
            get() = System.getProperty(SERVERS_PROPERTY)?.split(',') ?: listOf(
                "https://all.api.radio-browser.info/",
                "https://fr1.api.radio-browser.info/",
                "https://de1.api.radio-browser.info/",
                "https://nl1.api.radio-browser.info/",
                "https://us1.api.radio-browser.info/",
                "https://at1.api.radio-browser.info/"
            )
    }

    // Кэш на уровне репозитория
    @Volatile private var api: RadioBrowserApi? = null
    /**
     * Null until getServers has run; afterwards it sets the order used by serversCurrentFirst.
     */
    @Volatile private var cachedServers: List<String>? = null
    @Volatile private var initialized = false
    @Volatile private var baseUrl: String = ""

    /**
     * Separate from the injected client so a server-list call gives up within five seconds.
     */
    private val healthClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * newBuilder keeps the injected client's connection pool and interceptors but sets its own
     * timeouts.
     */
    private val apiClient = okHttpClient.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    override fun getCurrentServer(): String = baseUrl

    /**
     * Rebuilds Retrofit only when the address changes, so revisiting the current server costs
     * nothing; Retrofit needs the url to end with a slash.
     */
    override fun setServer(url: String) {
        if (url != baseUrl) {
            baseUrl = url
            api = buildApi(url)
        }
    }

    override suspend fun getServers(): List<String> {
        cachedServers?.let { return it }
        // Entries found in FALLBACK_SERVERS come first in that order; others get Int.MAX_VALUE
        // and, since sortedBy is stable, keep their fetched order after them.
        val servers = fetchServerList().ifEmpty { FALLBACK_SERVERS }
        // Сортировка: сначала серверы из FALLBACK_SERVERS в их порядке
        val sorted = servers.sortedBy { FALLBACK_SERVERS.indexOf(it).takeIf { it >= 0 } ?: Int.MAX_VALUE }
        cachedServers = sorted
        return sorted
    }

    override suspend fun searchStations(
        query: String?, country: String?, tag: String?,
        minBitrate: Int?, maxBitrate: Int?, limit: Int, offset: Int
    ): List<RadioStation> {
        ensureWorkingServer()
        // Top-voted is used when there is no query, country, tag or positive minBitrate;
        // maxBitrate alone does not count as a filter.
        val useTopVoted = query.isNullOrBlank() && country.isNullOrBlank() &&
            tag.isNullOrBlank() && (minBitrate == null || minBitrate <= 0)

        // With baseUrl de1 and servers [all, fr1, de1], the order tried is de1, all, fr1.
        val servers = serversCurrentFirst()
        for (server in servers) {
            setServer(server)
            val result = api?.let { a ->
                try {
                    val dtos = if (useTopVoted) {
                        a.topVoted(limit, offset)
                    } else {
                        a.searchStations(
                            query?.takeIf { it.isNotBlank() },
                            country?.takeIf { it.isNotBlank() },
                            tag?.takeIf { it.isNotBlank() },
                            minBitrate, maxBitrate,
                            limit = limit, offset = offset
                        )
                    }
                    dtos.mapNotNull { it.toDomain() }
                } catch (_: Exception) { null }
            }
            // Only an exception moves on to the next server; an empty successful answer is
            // returned as is.
            if (result != null) return result
        }
        return emptyList()
    }

    override suspend fun getCountries(): List<String> {
        ensureWorkingServer()
        val servers = serversCurrentFirst()
        for (server in servers) {
            setServer(server)
            val result = api?.let { a ->
                try {
                    // Keeps countries with more than ten stations, names sorted alphabetically.
                    a.countries(limit = 300)
                        .filter { it.stationCount > 10 && it.name.isNotBlank() }
                        .map { it.name }.sorted()
                } catch (_: Exception) { null }
            }
            if (result != null) return result
        }
        return emptyList()
    }

    override suspend fun getTags(): List<String> {
        ensureWorkingServer()
        val servers = serversCurrentFirst()
        for (server in servers) {
            setServer(server)
            val result = api?.let { a ->
                try {
                    // Keeps tags with more than fifty stations, in the server's order.
                    a.tags(limit = 200)
                        .filter { it.stationCount > 50 && it.name.isNotBlank() }
                        .map { it.name }
                } catch (_: Exception) { null }
            }
            if (result != null) return result
        }
        return emptyList()
    }

    /** Выполнить API-запрос с автоматическим переключением серверов при ошибке */
    private fun <T> tryWithFallback(block: RadioBrowserApi.() -> T): T? {
        val servers = serversCurrentFirst()
        for (server in servers) {
            setServer(server)
            try {
                val current = api ?: continue
                return current.block()
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** The current server first, then the others in their order. */
    private fun serversCurrentFirst() = (listOf(baseUrl) + (cachedServers ?: FALLBACK_SERVERS)).distinct()

    /**
     * Makes no request; the first call just selects the first fallback entry and leaves failures
     * to the server loops.
     */
    private suspend fun ensureWorkingServer() {
        if (!initialized || api == null) {
            setServer(FALLBACK_SERVERS.first())
            initialized = true
        }
    }

    private suspend fun fetchServerList(): List<String> = withContext(Dispatchers.IO) {
        // The list is requested from the all-hosts address, then from the second fallback entry.
        val mirrors = listOfNotNull(
            "$ALL_SERVERS_URL",
            FALLBACK_SERVERS.getOrNull(1)
        )
        for (mirror in mirrors) {
            try {
                val request = Request.Builder()
                    .url("$mirror/json/servers")
                    .header("User-Agent", "Minevo/1.0")
                    .build()
                val resp = healthClient.newCall(request).execute()
                // A missing body, or a null Gson result as for an empty body, moves on to the next
                // mirror.
                val body = resp.body?.string() ?: continue
                val type = object : TypeToken<List<ServerDto>>() {}.type
                val servers = Gson().fromJson<List<ServerDto>>(body, type) ?: continue
                // Нормализуем: с завершающим слешем
                val apiServers = servers.map { "https://${it.name}/" }
                return@withContext (FALLBACK_SERVERS + apiServers).distinct()
            } catch (_: Exception) {
                continue
            }
        }
        // Reached only when every mirror failed.
        FALLBACK_SERVERS
    }

    private fun buildApi(url: String): RadioBrowserApi {
        return Retrofit.Builder()
            .baseUrl(url)
            .client(apiClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RadioBrowserApi::class.java)
    }

    /**
     * urlResolved is preferred, the plain url is used when it is blank, and null (dropped by
     * mapNotNull) when both are blank.
     */
    private fun RadioStationDto.toDomain(): RadioStation? {
        // Если url_resolved пуст — берём основной url
        val streamUrl = urlResolved.ifBlank { url }
        if (streamUrl.isBlank()) return null
        return RadioStation(
            stationUuid = stationUuid, name = name, streamUrl = streamUrl,
            homepage = homepage, favicon = favicon,
            tags = tags, country = country, countryCode = countryCode,
            language = language, codec = codec, bitrate = bitrate,
            votes = votes, clickCount = clickCount
        )
    }
}
