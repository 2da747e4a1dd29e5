/*
 * Transition modes, each pairing a stored key with an Int code and a gap in milliseconds that is
 * nonzero only for SHORT_GAP.
 */
package ru.minevo.core.model

enum class GaplessTransitionMode(
    val storageKey: String,
    val native: Int,
    val gapMs: Int,
) {
    GAPLESS("gapless", native = 0, gapMs = 0),
    SHORT_GAP("short_gap", native = 1, gapMs = 500),
    STOP("stop", native = 2, gapMs = 0),
    ;

    companion object {
        /**
         * Null or unknown keys yield GAPLESS.
         */
        fun fromStorageKey(key: String?): GaplessTransitionMode =
            entries.firstOrNull { it.storageKey == key } ?: GAPLESS
    }
}
