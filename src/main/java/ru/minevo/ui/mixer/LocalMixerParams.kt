/*
 * Holds an immutable set of mixer settings with defaults; being a data class, it compares by field
 * values and is changed through copy().
 */
package ru.minevo.ui.mixer

internal data class LocalMixerParams(
    val replayGainAlbumMode: Boolean = false,
    val crossfeedLevel: Float = 0.5f,
    val crossfeedCutoff: Float = 700f,
    val widenerWidth: Float = 1f,
    val widenerCutoff: Float = 150f,
    val monoMakerCutoff: Float = 80f,
    val leftBalance: Float = 1f,
    val rightBalance: Float = 1f,
    val limiterThreshold: Float = -0.3f,
    val limiterRelease: Float = 100f,
)
