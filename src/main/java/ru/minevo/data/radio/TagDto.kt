/*
 * Holds a tag's name and station count; Gson maps the JSON key "stationcount" to the camel-case
 * stationCount.
 */
package ru.minevo.data.radio

import com.google.gson.annotations.SerializedName

data class TagDto(
    @SerializedName("name") val name: String = "",
    @SerializedName("stationcount") val stationCount: Int = 0,
)
