/*
 * Tracks a connection as idle, connecting, connected, or failed with an error message.
 */
package ru.minevo.core.model

/**
 * Connection state.
 */
sealed class ConnectionState {
    data object Idle : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
