/*
 * Describes a browsable DLNA folder linked to its parent by id, with artwork URI defaulting to
 * null.
 */
package ru.minevo.core.model

data class DlnaContainer(
    val id: String,
    val parentId: String,
    val title: String,
    val childCount: Int,
    val artworkUri: String? = null
)
