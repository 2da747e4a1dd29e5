/*
 * One level of the folder stack: an object id and its display title.
 */
package ru.minevo.ui.dlna

internal data class DlnaFolderStackEntry(
    val objectId: String,
    val title: String,
)
