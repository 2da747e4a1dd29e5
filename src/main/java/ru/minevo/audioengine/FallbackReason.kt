package ru.minevo.audioengine

/**
 * Причина fallback-решения движка.
 */
enum class FallbackReason(val native: Int) {
    /** USB-устройство не подошло по capability. */
    CAPABILITY(0),

    /** Ошибка транспорта. */
    TRANSPORT(1);

    companion object {
        /**
         * Any unknown native code maps to CAPABILITY; it never throws.
         */
        fun fromNative(value: Int): FallbackReason =
            entries.firstOrNull { it.native == value } ?: CAPABILITY
    }
}
