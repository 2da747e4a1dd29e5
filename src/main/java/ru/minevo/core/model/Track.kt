package ru.minevo.core.model

import android.net.Uri

/**
 * Data-class equality covers every field, so virtual CUE tracks sharing one uri still differ by
 * cueOffsetMs, isCueTrack and cueFilePath.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val uri: Uri,
    val artworkUri: Uri?,
    val format: AudioFormat,
    val sourceKind: MusicSourceKind = MusicSourceKind.SAF,
    val sourceId: String? = null,
    val sourcePath: String? = null,
    val extension: String = "",
    /** CUE per-track decode window start. 0 for ordinary tracks. */
    val cueOffsetMs: Long = 0L,
    /** True for a virtual track backed by a `.cue` sheet. */
    val isCueTrack: Boolean = false,
    /** Path of the CUE sheet for a virtual CUE track. */
    val cueFilePath: String? = null,
)
