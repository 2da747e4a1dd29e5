/*
 * Immutable favorites state; counts default to zero, recent items to empty, playing station id to
 * null.
 */
package ru.minevo.ui.favorites

data class FavoritesUiState(
    val radioCount: Int = 0,
    val foldersCount: Int = 0,
    val discsCount: Int = 0,
    val tracksCount: Int = 0,
    val recentItems: List<RecentFavoriteItem> = emptyList(),
    val playingStationId: String? = null
)
