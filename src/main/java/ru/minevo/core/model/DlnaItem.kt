/*
 * Holds one media entry's tags, resource URL, MIME type, duration, size, artwork and audio format.
 */
package ru.minevo.core.model

data class DlnaItem(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val resUrl: String,
    val mimeType: String?,
    val durationMs: Long,
    val sizeBytes: Long,
    val artworkUri: String?,
    val audioFormat: AudioFormat,
)
