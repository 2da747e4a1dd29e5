/*
 * Stores music source configurations and the last-chosen source id, exposing both as flows and
 * changing them through suspend calls.
 */
package ru.minevo.core.repository

import kotlinx.coroutines.flow.Flow
import ru.minevo.core.model.MusicSourceConfig

interface MusicSourceRepository {
    val sources: Flow<List<MusicSourceConfig>>
    val lastSourceId: Flow<String?>
    suspend fun upsert(config: MusicSourceConfig)
    suspend fun delete(id: String)
    suspend fun setLastSource(id: String?)
    suspend fun getById(id: String): MusicSourceConfig?
}
