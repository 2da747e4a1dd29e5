package ru.minevo.ui.settings

import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.core.model.UsbDacVolumeRange

/**
 * Immutable snapshot of the settings screen. Every field has a default, so SettingsUiState() is
 * already a complete state, and changes are made through copy(). Defaults include bit-perfect on,
 * DSD as PCM, a fixed sample rate of 96_000 Hz, a 150 ms USB-DAC establish delay and a queue depth
 * of 16.
 */
data class SettingsUiState(
    val dsdMode: DsdMode = DsdMode.PCM,
    val cacheSizeMb: Float = 0f,
    val cacheCleared: Boolean = false,
    val colorSchemeId: String = "warm_vinyl",
    val sampleRateMode: String = "auto",
    val fixedSampleRate: Int = 96_000,
    val bitPerfectEnabled: Boolean = true,
    val selectedDacName: String? = null,
    val dacConnected: Boolean = false,
    val pauseOnDisconnect: Boolean = true,
    val visualizerEnabled: Boolean = true,
    val btSampleRateStrategy: BluetoothSampleRateStrategy =
        BluetoothSampleRateStrategy.AUTO_MATCH_DEVICE_MAX,
    /** Whether Bluetooth output bypasses the DSP. */
    val btBypassDsp: Boolean = false,
    /** Name of the currently active output device. */
    val activeDeviceName: String = "",
    /**
     * Optional diagnostic message for the Bluetooth section.
     * Null when there is none.
     */
    val diagMessage: String? = null,
    /** USB-DAC establish delay in ms. */
    val usbDacEstablishDelayMs: Int = 150,
    /** USB-DAC queue depth. */
    val usbQueueDepth: Int = 16,
    /** App UI language code. */
    val languageCode: String = "en",
    /**
     * True when the app should restart to apply a color-scheme or language change.
     * Transient UI state.
     */
    val restartRequired: Boolean = false,
    val gaplessTransitionMode: GaplessTransitionMode = GaplessTransitionMode.GAPLESS,
    val usbDacVolumeRange: UsbDacVolumeRange = UsbDacVolumeRange.WIDE,
    val usbDsdVolumeLock: Boolean = false,
    val exclusiveMode: Boolean = false,
    val sendExtraDsdFlag: Boolean = false,
    val gapFreePlayback: Boolean = false,
    val outputEnabled: Boolean = false,
    val playbackEnabled: Boolean = false,
)
