/*
 * Pairs the filled and outlined versions of one navigation icon.
 */
package ru.minevo.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavIconPair(val filled: ImageVector, val outlined: ImageVector)
