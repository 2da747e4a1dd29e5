package ru.minevo.audioengine

/**
 * Метаданные SACD-диска.
 */
data class SacdMetadata(
    val albumTitle: String,
    val albumArtist: String,
    val tracks: List<SacdTrackInfo>,
)
