/*
 * Bundles the containers and items from one browse call with a separate totalMatches count.
 */
package ru.minevo.core.model

data class DlnaBrowseResult(
    val containers: List<DlnaContainer>,
    val items: List<DlnaItem>,
    val totalMatches: Int
)
