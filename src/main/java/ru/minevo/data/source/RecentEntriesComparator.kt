/*
 * Orders entries by addedAt descending, because b is compared to a.
 */
package ru.minevo.data.source

import ru.minevo.core.model.FavoriteEntry

internal class RecentEntriesComparator : Comparator<FavoriteEntry> {
    override fun compare(a: FavoriteEntry, b: FavoriteEntry) = b.addedAt.compareTo(a.addedAt)
}
