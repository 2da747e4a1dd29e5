package ru.minevo.data.radio

import com.google.gson.annotations.SerializedName

/**
 * A station as the radio-browser API returns it. Defaults give Gson a no-arg constructor, so an
 * absent key keeps the empty string or zero.
 */
data class RadioStationDto(
    @SerializedName("stationuuid") val stationUuid: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("url_resolved") val urlResolved: String = "",
    @SerializedName("homepage") val homepage: String = "",
    @SerializedName("favicon") val favicon: String = "",
    @SerializedName("tags") val tags: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("countrycode") val countryCode: String = "",
    @SerializedName("language") val language: String = "",
    @SerializedName("codec") val codec: String = "",
    @SerializedName("bitrate") val bitrate: Int = 0,
    @SerializedName("votes") val votes: Int = 0,
    @SerializedName("clickcount") val clickCount: Int = 0,
)
