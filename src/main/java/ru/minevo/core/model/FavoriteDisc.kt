/*
 * Describes a saved disc with optional source and album metadata. The safe getters turn null track
 * lists into empty lists. trackCount is stored on its own and is never derived from either list.
 */
package ru.minevo.core.model

data class FavoriteDisc(
    val path: String,
    val name: String,
    val sizeBytes: Long = 0,
    val sourceId: String? = null,
    val sourceKind: String? = null,
    val sourcePath: String? = null,
    val albumTitle: String? = null,
    val albumArtist: String? = null,
    val trackCount: Int = 0,
    val trackTitles: List<String>? = null,
    val trackDurationsMs: List<Long>? = null,
    val artworkPath: String? = null
) {
    val safeTrackTitles: List<String> get() = trackTitles ?: emptyList()
    val safeTrackDurationsMs: List<Long> get() = trackDurationsMs ?: emptyList()
}
