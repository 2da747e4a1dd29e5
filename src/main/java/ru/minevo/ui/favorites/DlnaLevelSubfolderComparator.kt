/*
 * Sorts subfolder cards alphabetically by name, lowercasing both names so letter case does not
 * change the order.
 */
package ru.minevo.ui.favorites

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class DlnaLevelSubfolderComparator<T> : Comparator<FavoriteSubfolder> {
    override fun compare(a: FavoriteSubfolder, b: FavoriteSubfolder): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
