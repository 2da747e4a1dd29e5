package ru.minevo.audioengine

/**
 * Режим, в котором движок подаёт DSD-контент на DAC.
 */
enum class DsdMode(val native: Int) {
    /** Стандартный режим: PCM. */
    PCM(0),

    /** DSD-over-PCM: DSD-фреймы упакованы в PCM с маркерами DoP (0x05/0xFA). */
    DOP(1),

    /** Нативное DSD: DAC принимает сырой битстрим. */
    NATIVE_DSD(2);

    /**
     * byNative(3) returns PCM rather than throwing. Native values must stay unique, because the
     * first match wins.
     */
    companion object {
        /** Режим по native-значению; для неизвестного значения — PCM. */
        fun byNative(value: Int): DsdMode = entries.firstOrNull { it.native == value } ?: PCM
    }
}
