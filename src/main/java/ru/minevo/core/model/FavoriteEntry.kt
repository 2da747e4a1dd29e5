/*
 * One favorite item, with addedAt defaulting to construction time in epoch milliseconds.
 */
package ru.minevo.core.model

data class FavoriteEntry(
    val id: String,
    val category: FavoriteCategory,
    val folderId: String? = null,
    val dataJson: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
