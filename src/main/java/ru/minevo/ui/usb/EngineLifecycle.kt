package ru.minevo.ui.usb

/**
 * Shape of the engine-lifecycle part of the UI state (keepAlive, autoFocus, attachLaunch).
 */
internal data class EngineLifecycle(
    val keepAlive: Boolean,
    val autoFocus: Boolean,
    val attachLaunch: Boolean,
)
