package ru.minevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Vertical background painter for a palette ramp.
 *
 * Receives a [List] of [Color] and fills the available space with a
 * [Brush.verticalGradient] built from the stops produced by [mirroredStops].
 */
private val paletteRampBackground: @Composable (ramp: List<Color>) -> Unit = { ramp ->
    val stops = remember(ramp) { mirroredStops(ramp) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(*stops.toTypedArray())),
    )
}
