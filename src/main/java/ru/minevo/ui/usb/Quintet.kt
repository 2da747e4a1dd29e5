package ru.minevo.ui.usb

import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.UsbDac

/**
 * Named 5-tuple of devices, selected id, DSD mode, delay and queue depth.
 */
internal data class Quintet(
    val devices: List<UsbDac>,
    val selectedId: String?,
    val dsdMode: DsdMode,
    val delayMs: Int,
    val queueDepth: Int,
)
