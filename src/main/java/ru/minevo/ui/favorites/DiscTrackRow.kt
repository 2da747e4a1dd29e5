/*
 * One row of a disc's track list, with a 1-based number.
 */
package ru.minevo.ui.favorites

data class DiscTrackRow(
    val id: String,
    val number: Int,
    val title: String,
    val durationMs: Long
)
