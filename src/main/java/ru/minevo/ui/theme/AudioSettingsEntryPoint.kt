package ru.minevo.ui.theme

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.minevo.core.repository.AudioSettingsRepository

/**
 * Hilt entry-point, дающий доступ к [AudioSettingsRepository] из compose-UI.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AudioSettingsEntryPoint {
    /**
     * Served from SingletonComponent, so callers get the binding from the application-wide graph.
     */
    fun audioSettings(): AudioSettingsRepository
}
