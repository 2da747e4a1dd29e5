package ru.minevo.core.model

/**
 * Verdict for whether the audio that reaches the USB transport is the
 * untouched file bitstream ("bit-perfect on the wire").
 */
enum class WireVerdict {
    /** Not yet determined. */
    PENDING,

    /** The wire is verified bit-perfect. */
    VERIFIED,

    /** A degrading trigger ([WireReason]) applies. */
    DEGRADED,

    /** Verification does not apply to the selected output. */
    NOT_APPLICABLE,
}
