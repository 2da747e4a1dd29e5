/*
 * Holds one server entry's name, which Gson reads from the JSON key "name".
 */
package ru.minevo.data.radio

import com.google.gson.annotations.SerializedName

data class ServerDto(
    @SerializedName("name") val name: String = "",
)
