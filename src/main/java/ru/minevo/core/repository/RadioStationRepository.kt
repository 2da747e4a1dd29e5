package ru.minevo.core.repository

import ru.minevo.core.model.RadioStation

/**
 * Repository for fetching radio stations.
 */
interface RadioStationRepository {

    /**
     * Searches stations by name, country, and/or tags.
     *
     * @param query Search term for station name
     * @param country Country name filter
     * @param tag Tag/genre filter
     * @param minBitrate Minimum bitrate in kbps
     * @param maxBitrate Maximum bitrate in kbps
     * @param limit Max number of results (default 500)
     * @param offset Offset for pagination (default 0)
     */
    suspend fun searchStations(
        query: String? = null,
        country: String? = null,
        tag: String? = null,
        minBitrate: Int? = null,
        maxBitrate: Int? = null,
        limit: Int = 500,
        offset: Int = 0
    ): List<RadioStation>

    /**
     * Sets the current server.
     */
    fun setServer(url: String)

    /**
     * Returns the current server URL.
     */
    fun getCurrentServer(): String?

    /**
     * Fetches list of available servers.
     */
    suspend fun getServers(): List<String>

    /**
     * Gets available countries.
     */
    suspend fun getCountries(): List<String>

    /**
     * Gets available tags/genres.
     */
    suspend fun getTags(): List<String>
}
