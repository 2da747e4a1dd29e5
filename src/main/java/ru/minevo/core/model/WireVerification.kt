package ru.minevo.core.model

/**
 * A wire verdict together with its reason and transport path.
 */
data class WireVerification(
    val verdict: WireVerdict,
    val reason: WireReason,
    val path: WirePath,
)

/**
 * Evaluates the playback counters into a wire verdict.
 *
 * Degrading reasons are checked in order; the first one that applies is reported. Without any,
 * the verdict stays pending until warmup is reached.
 */
fun evaluateWireVerification(input: WireVerificationInput): WireVerification {
    // No active track, casting, or a non-USB route means there is nothing to verify, so this check
    // outranks every other one.
    if (!input.hasActiveTrack || input.isCasting || !input.routeIsUsb) {
        return WireVerification(
            verdict = WireVerdict.NOT_APPLICABLE,
            reason = WireReason.NOT_USB_RAW,
            path = input.path
        )
    }
    // A dead route reads as pending rather than degraded, and the degraded checks are skipped.
    if (!input.routeAlive) {
        return WireVerification(
            verdict = WireVerdict.PENDING,
            reason = WireReason.NONE,
            path = input.path
        )
    }
    // The order decides which reason wins when several apply; for example, DSP plus underrun
    // reports DSP.
    val degradedReason = when {
        input.adapterFallback -> WireReason.ADAPTER_FALLBACK
        input.rateMismatch -> WireReason.RATE_MISMATCH
        input.dspActive -> WireReason.DSP
        input.resamplerActive -> WireReason.RESAMPLER
        input.resamplerRebuilt -> WireReason.RESAMPLER_REBUILT
        input.softVolume -> WireReason.SOFT_VOLUME
        input.underrun -> WireReason.UNDERRUN
        input.callbackGap -> WireReason.CALLBACK_GAP
        else -> null
    }
    if (degradedReason != null) {
        return WireVerification(
            verdict = WireVerdict.DEGRADED,
            reason = degradedReason,
            path = input.path
        )
    }
    // A degraded reason wins over missing warmup. A clean run stays pending until warmup is
    // reached.
    if (!input.warmupReached) {
        return WireVerification(
            verdict = WireVerdict.PENDING,
            reason = WireReason.NONE,
            path = input.path
        )
    }
    return WireVerification(
        verdict = WireVerdict.VERIFIED,
        reason = WireReason.NONE,
        path = input.path
    )
}
