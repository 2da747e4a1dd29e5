/*
 * Summarizes a music folder for a card: artwork, track and subfolder counts, total bytes, and file
 * previews.
 */
package ru.minevo.ui.favorites

import android.net.Uri

import ru.minevo.core.model.AudioFormat

/**
 * Every field defaults to null, zero or empty.
 */
data class MusicFolderCardInfo(
    val artworkUri: Uri? = null,
    val trackCount: Int = 0,
    val subfolderCount: Int = 0,
    val totalSizeBytes: Long = 0,
    val previewFileNames: List<String> = emptyList(),
    val previewFileFormats: List<AudioFormat> = emptyList(),
    val previewFileSizes: List<Long> = emptyList(),
)
