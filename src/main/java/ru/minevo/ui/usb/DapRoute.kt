package ru.minevo.ui.usb

/**
 * Shape of the DAP-route part of the UI state.
 */
internal data class DapRoute(
    val internalDac: Boolean,
    val output: String,
)
