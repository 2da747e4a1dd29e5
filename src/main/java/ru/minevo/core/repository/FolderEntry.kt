/*
 * Pairs a subfolder's path with its name, as listed in FolderListing.folders.
 */
package ru.minevo.core.repository

data class FolderEntry(
    val path: String,
    val name: String
)
