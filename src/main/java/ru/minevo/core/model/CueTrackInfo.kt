/*
 * Describes one cue track by its offset and duration in milliseconds within an audio file.
 */
package ru.minevo.core.model

data class CueTrackInfo(
    val index: Int,
    val title: String,
    val performer: String,
    val offsetMs: Long,
    val durationMs: Long,
    val audioFilePath: String
)
