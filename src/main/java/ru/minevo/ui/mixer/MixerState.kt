package ru.minevo.ui.mixer

/**
 * Audio-stage state shown on the mixer screen.
 */
data class MixerState(
    val isBitPerfect: Boolean = false,
    val bitPerfectActive: Boolean = false,
    val bitPerfectNote: String = "",

    val globalEnabled: Boolean = false,
    val replayGainEnabled: Boolean = false,
    val replayGainAlbumMode: Boolean = false,

    val preampDb: Float = 0f,
    val preampEnabled: Boolean = false,

    val eqEnabled: Boolean = false,
    val eqBands: Int = 10,

    val crossfeedEnabled: Boolean = false,
    val crossfeedLevel: Float = 0.5f,
    val crossfeedCutoff: Float = 700f,

    val widenerEnabled: Boolean = false,
    val widenerWidth: Float = 1f,
    val widenerCutoff: Float = 150f,

    val monoMakerEnabled: Boolean = false,
    val monoMakerCutoff: Float = 80f,

    val leftBalance: Float = 1f,
    val rightBalance: Float = 1f,
    val balanceEnabled: Boolean = false,

    val limiterEnabled: Boolean = false,
    val limiterThreshold: Float = -0.3f,
    val limiterRelease: Float = 100f,
)
