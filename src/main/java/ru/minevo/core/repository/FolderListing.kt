/*
 * Describes one browsed folder: subfolders, audio files, optional parent path and artwork path.
 */
package ru.minevo.core.repository

data class FolderListing(
    val path: String?,
    val name: String,
    val folders: List<FolderEntry>,
    val files: List<AudioEntry>,
    val canGoUp: Boolean = false,
    val parent: String? = null,
    val artworkPath: String? = null
)
