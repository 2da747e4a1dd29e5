package ru.minevo.ui.usb

import ru.minevo.core.model.UsbDac

/**
 * A USB DAC entry as shown in the picker.
 *
 * @property hasPermission whether the app currently holds USB permission for this device.
 */
data class UsbDacItem(
    val dac: UsbDac,
    val hasPermission: Boolean,
)
