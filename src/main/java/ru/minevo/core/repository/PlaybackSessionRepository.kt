/*
 * Saves, loads and clears one saved playback session; load may return null.
 */
package ru.minevo.core.repository

import ru.minevo.core.model.SavedPlaybackSession

interface PlaybackSessionRepository {
    suspend fun load(): SavedPlaybackSession?
    suspend fun save(session: SavedPlaybackSession)
    suspend fun clear()
}
