package ru.minevo.data.radio

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit interface of the radio-browser web API. A null filter is left out of the query.
 */
interface RadioBrowserApi {

    @GET("json/stations/search?order=votes&reverse=true&hidebroken=true")
    suspend fun searchStations(
        @Query("name") name: String?,
        @Query("country") country: String?,
        @Query("tag") tag: String?,
        @Query("bitrateMin") minBitrate: Int?,
        @Query("bitrateMax") maxBitrate: Int?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): List<RadioStationDto>

    @GET("json/stations/topvote?hidebroken=true")
    suspend fun topVoted(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): List<RadioStationDto>

    /** Countries come as name and station count, the same shape as tags. */
    @GET("json/countries?order=stationcount&reverse=true&hidebroken=true")
    suspend fun countries(@Query("limit") limit: Int): List<TagDto>

    @GET("json/tags?order=stationcount&reverse=true&hidebroken=true")
    suspend fun tags(@Query("limit") limit: Int): List<TagDto>
}
