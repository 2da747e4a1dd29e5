/*
 * A named folder tied to one category, timestamped when constructed.
 */
package ru.minevo.core.model

data class FavoriteFolder(
    val id: String,
    val name: String,
    val category: FavoriteCategory,
    val createdAt: Long = System.currentTimeMillis()
)
