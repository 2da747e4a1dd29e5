package ru.minevo.audioengine

/**
 * Какой бэкенд вывода движок сейчас пытается использовать.
 */
enum class OutputBackend(val native: Int) {
    /** Oboe → AAudio/OpenSL ES. */
    OBOE(0),

    /** Bit-perfect USB-вывод. */
    USB_RAW(1),

    /** Прямой вывод через штатный аудио-тракт DAP-а. */
    DAP_NATIVE(2);

    companion object {
        /**
         * Any unrecognised native code falls back to OBOE; it never throws.
         */
        fun byNative(value: Int): OutputBackend =
            entries.firstOrNull { it.native == value } ?: OBOE
    }
}
