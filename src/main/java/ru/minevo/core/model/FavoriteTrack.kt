/*
 * Immutable favorite-track record; only path and name are required, and every other field defaults
 * to an empty string, zero or null.
 */
package ru.minevo.core.model

data class FavoriteTrack(
    val path: String,
    val name: String,
    val extension: String = "",
    val sizeBytes: Long = 0L,
    val sourceId: String? = null,
    val sourceKind: String? = null,
    val sourcePath: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val artworkUri: String? = null,
)
