/*
 * Holds what one bottom navigation entry needs: route, label resource and icon.
 */
package ru.minevo.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomDestination(
    val route: String,
    val labelResId: Int,
    val icon: ImageVector,
)
