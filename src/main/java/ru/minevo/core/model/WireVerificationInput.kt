package ru.minevo.core.model

/**
 * Counter snapshot for [evaluateWireVerification].
 */
data class WireVerificationInput(
    val hasActiveTrack: Boolean,
    val routeIsUsb: Boolean,
    val routeAlive: Boolean,
    val isCasting: Boolean,
    val rateMismatch: Boolean,
    /** Adapter fallback was used — reported as degraded before any other reason. */
    val adapterFallback: Boolean,
    /** DSP changed the signal. */
    val dspActive: Boolean,
    /** The resampler was active. */
    val resamplerActive: Boolean,
    /** The resampler was rebuilt — degrades the verdict. */
    val resamplerRebuilt: Boolean,
    val softVolume: Boolean,
    val underrun: Boolean,
    val callbackGap: Boolean,
    val warmupReached: Boolean,
    val path: WirePath
)
