/*
 * Immutable path, title and optional artwork for one folder level.
 */
package ru.minevo.ui.favorites

import android.net.Uri

internal data class FolderLevel(
    val path: String,
    val title: String,
    val artworkUri: Uri? = null,
)
