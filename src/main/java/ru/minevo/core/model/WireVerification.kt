package ru.minevo.core.model

/**
 * A wire verdict together with its reason and transport path.
 */
data class WireVerification(
    val verdict: WireVerdict,
    val reason: WireReason,
    val path: WirePath,
)
