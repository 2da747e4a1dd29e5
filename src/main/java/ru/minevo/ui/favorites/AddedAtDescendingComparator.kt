/*
 * Orders favorite entries newest first by comparing addedAt in reverse; equal timestamps compare
 * as zero.
 */
package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteEntry

internal class AddedAtDescendingComparator : Comparator<FavoriteEntry> {
    override fun compare(a: FavoriteEntry, b: FavoriteEntry): Int = when {
        b.addedAt > a.addedAt -> 1
        b.addedAt < a.addedAt -> -1
        else -> 0
    }
}
