package ru.minevo.core.repository

/** SACD disc metadata as the repositories hand it on. */
data class SacdMetadataResult(
    val albumTitle: String,
    val albumArtist: String,
    val tracks: List<SacdTrackResult>,
)

/** One SACD track of a [SacdMetadataResult]. */
data class SacdTrackResult(
    val title: String,
    val durationMs: Long,
)
