/*
 * Immutable subfolder record; track count defaults to zero, artwork to null.
 */
package ru.minevo.ui.favorites

import android.net.Uri

data class FavoriteSubfolder(
    val path: String,
    val name: String,
    val trackCount: Int = 0,
    val artworkUri: Uri? = null
)
