package ru.minevo.core.repository

/**
 * The whole report comes back as a single String once building finishes.
 */
interface DiagnosticsRepository {
    /** Build a diagnostics report string. */
    suspend fun exportDiagnostics(): String
}
