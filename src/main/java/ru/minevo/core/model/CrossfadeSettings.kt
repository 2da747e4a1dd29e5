/*
 * Holds the crossfade duration in seconds, which defaults to zero.
 */
package ru.minevo.core.model

data class CrossfadeSettings(
    val durationSeconds: Float = 0f
)
