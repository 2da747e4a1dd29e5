/*
 * Groups a cue sheet's album title, performer, audio file path and list of tracks.
 */
package ru.minevo.core.model

data class CueSheet(
    val cueFilePath: String,
    val audioFilePath: String,
    val albumTitle: String,
    val albumPerformer: String,
    val tracks: List<CueTrackInfo>
)
