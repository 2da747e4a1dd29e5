/*
 * Groups favorite ID sets for radios, discs, tracks and folders, each defaulting empty.
 */
package ru.minevo.core.repository

data class FavoriteCounts(
    val radioIds: Set<String> = emptySet(),
    val discIds: Set<String> = emptySet(),
    val trackIds: Set<String> = emptySet(),
    val folderIds: Set<String> = emptySet()
)
