/*
 * Immutable favorite-folder record: path and display name, with optional source id and kind.
 */
package ru.minevo.core.model

data class FavoriteMusicFolder(
    val path: String,
    val name: String,
    val sourceId: String? = null,
    val sourceKind: String? = null,
)
