/*
 * Holds a display label together with the color used to draw it.
 */
package ru.minevo.ui.components

import androidx.compose.ui.graphics.Color

internal data class SrcQuality(val label: String, val color: Color)
