package ru.minevo.core.model

/**
 * User-selectable virtual volume depth for the USB DAC, given as a dB floor.
 */
enum class UsbDacVolumeRange(val storageKey: String, val minDb: Float) {
    /** Default: −50 dB floor. */
    WIDE("wide", -50f),
    /** −30 dB floor. */
    MODERATE("moderate", -30f),
    /** −20 dB floor. */
    NARROW("narrow", -20f),
    /** −15 dB floor. */
    TIGHT("tight", -15f);

    companion object {
        /**
         * A null, unknown or outdated stored key yields WIDE, so a bad preference falls back to
         * the −50 dB default.
         */
        fun fromStorageKey(key: String?): UsbDacVolumeRange =
            entries.firstOrNull { it.storageKey == key } ?: WIDE
    }
}
