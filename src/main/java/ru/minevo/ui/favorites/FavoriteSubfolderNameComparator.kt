/*
 * Sorts favorite subfolders alphabetically by name, ignoring letter case by lowercasing both
 * names.
 */
package ru.minevo.ui.favorites

import kotlin.comparisons.compareValues

private class FavoriteSubfolderNameComparator : Comparator<FavoriteSubfolder> {
    override fun compare(a: FavoriteSubfolder, b: FavoriteSubfolder): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
