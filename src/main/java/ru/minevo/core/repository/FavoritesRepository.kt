/*
 * Declares storage for favorites grouped by FavoriteCategory and optional folders. Queries return
 * Flow streams, and mutations are suspend functions, so callers must invoke them from a coroutine.
 * Generic entry and folder operations sit beside per-type helpers for radio stations, discs,
 * tracks and music folders.
 */
package ru.minevo.core.repository

import kotlinx.coroutines.flow.Flow
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteFolder
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.RadioStation

interface FavoritesRepository {
    fun isFavorite(id: String, category: FavoriteCategory): Flow<Boolean>
    fun favoriteIds(category: FavoriteCategory): Flow<Set<String>>
    suspend fun addEntry(entry: FavoriteEntry)
    suspend fun removeEntry(id: String, category: FavoriteCategory)
    suspend fun updateEntry(entry: FavoriteEntry)
    suspend fun moveToFolder(entryId: String, category: FavoriteCategory, folderId: String?)

    fun getFoldersByCategory(category: FavoriteCategory): Flow<List<FavoriteFolder>>
    /**
     * Returns the created FavoriteFolder, whose id callers need for later renameFolder,
     * deleteFolder or moveToFolder calls.
     */
    suspend fun createFolder(name: String, category: FavoriteCategory): FavoriteFolder
    suspend fun renameFolder(folderId: String, newName: String)
    suspend fun deleteFolder(folderId: String)

    fun getEntriesByCategory(category: FavoriteCategory): Flow<List<FavoriteEntry>>
    fun getEntriesByFolder(folderId: String): Flow<List<FavoriteEntry>>
    fun getUncategorizedEntries(category: FavoriteCategory): Flow<List<FavoriteEntry>>
    fun getRecentEntries(): Flow<List<FavoriteEntry>>

    /**
     * Emits all four ID sets together as one FavoriteCounts value rather than as separate flows.
     */
    fun getFavoriteCounts(): Flow<FavoriteCounts>

    fun getFavoriteRadioStationIds(): Flow<Set<String>>
    suspend fun addRadioStation(station: RadioStation)
    suspend fun removeRadioStation(stationUuid: String)
    /**
     * The result is nullable, so callers must handle a station that cannot be returned.
     */
    suspend fun getRadioStation(stationUuid: String): RadioStation?

    fun getFavoriteDiscIds(): Flow<Set<String>>
    suspend fun addDisc(disc: FavoriteDisc)
    /**
     * Discs, tracks and music folders are removed by path, while radio stations are removed by
     * stationUuid.
     */
    suspend fun removeDisc(path: String)

    fun getFavoriteTrackIds(): Flow<Set<String>>
    suspend fun addTrack(track: FavoriteTrack)
    suspend fun removeTrack(path: String)

    fun getFavoriteMusicFolderIds(): Flow<Set<String>>
    suspend fun addMusicFolder(folder: FavoriteMusicFolder)
    suspend fun removeMusicFolder(path: String)
}
