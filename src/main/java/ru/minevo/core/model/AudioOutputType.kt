package ru.minevo.core.model

/**
 * Тип текущего аудио-выхода устройства.
 */
enum class AudioOutputType {
    SPEAKER,        // Встроенный динамик
    WIRED_HEADSET,  // Проводные наушники
    BLUETOOTH_A2DP, // Bluetooth гарнитура
    USB_DAC,        // Внешний USB DAC
    INTERNAL_DAC,   // Встроенный DAC
    UNKNOWN,
    ;

    /**
     * Only USB_DAC and INTERNAL_DAC count; wired and Bluetooth outputs do not.
     */
    val isDirectDac: Boolean
        get() = this == USB_DAC || this == INTERNAL_DAC
}
