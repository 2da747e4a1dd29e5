package ru.minevo.ui.usb

import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.UsbDac

/**
 * Full UI state for the USB DAC picker.
 *
 * @property devices every discovered USB audio device, each tagged with its permission status.
 * @property selectedId currently-picked device id; null when none.
 * @property selectedDac convenience — the resolved DAC for [selectedId] or null
 * @property selectedDacConnected whether the selected device is currently connected.
 * @property usbHostSupported whether USB host mode is available.
 */
data class UsbDacPickerUiState(
    val devices: List<UsbDacItem> = emptyList(),
    val selectedId: String? = null,
    val selectedDac: UsbDac? = null,
    val selectedDacConnected: Boolean = false,
    val usbHostSupported: Boolean = true,
    val dsdMode: DsdMode = DsdMode.PCM,
    val usbDacEstablishDelayMs: Int = 150,
    val usbQueueDepth: Int = 8,
    val keepAudioEngineAlive: Boolean = false,
    val autoRequestAudioFocus: Boolean = true,
    val usbAttachLaunchEnabled: Boolean = true,
    val dsd32Override: Boolean? = null,
    val internalDac: Boolean = false,
    /** DAP output choice; "system" means no DAP override. */
    val dapOutput: String = "system",
) {
    /** True when [dapOutput] is anything other than "system". */
    val internalDacActive: Boolean
        get() = dapOutput != "system"
}
