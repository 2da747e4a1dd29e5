/*
 * Pairs a stored favorite entry with the text shown for it.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry

/**
 * Disc, artist, album and artwork default to null or empty.
 */
data class RecentFavoriteItem(
    val entry: FavoriteEntry,
    val title: String,
    val subtitle: String,
    val favicon: String,
    val disc: FavoriteDisc? = null,
    val artist: String = "",
    val album: String = "",
    val artworkUri: Uri? = null,
)
