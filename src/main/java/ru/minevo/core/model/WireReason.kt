package ru.minevo.core.model

/** Why the wire is degraded. */
enum class WireReason {
    /**
     * No degrading trigger applies. WireVerification does not require that only DEGRADED verdicts
     * carry a reason other than this one.
     */
    NONE,

    /** The selected output is not a raw USB path. */
    NOT_USB_RAW,

    /** Output sample rate does not match the decoder rate. */
    RATE_MISMATCH,

    /** A resampler stage is engaged. */
    RESAMPLER,

    /** A DSP stage is engaged. */
    DSP,

    /** Software volume is applied. */
    SOFT_VOLUME,

    /** The USB callback has underrun. */
    UNDERRUN,

    /** A long callback gap was detected. */
    CALLBACK_GAP,

    /** The resampler was rebuilt. */
    RESAMPLER_REBUILT,

    /** The output adapter fell back. */
    ADAPTER_FALLBACK,
}
