/*
 * Persists favorite folders and favorite entries as two JSON-array strings in a Preferences
 * DataStore and exposes them as flows plus suspend editors. The flows map the DataStore's data
 * flow through deserializeEntries or deserializeFolders and filter the result on
 * Dispatchers.Default. Every write runs inside dataStore.edit, which parses the current string,
 * changes the list and writes it back as one atomic update. Entries are keyed by the pair of id
 * and category and point to folders through folderId. The radio and music adapters wrap typed
 * objects into entries by storing their Gson JSON in dataJson.
 */
package ru.minevo.data.source

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteFolder
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.RadioStation
import ru.minevo.core.repository.FavoriteCounts
import ru.minevo.core.repository.FavoritesRepository
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Number of entries recentEntries keeps; because addEntry inserts at index 0, with 12 stored
 * entries the two oldest-added ones at the end of the array are left out.
 */
private const val RECENT_LIMIT = 10

@Singleton
class FavoritesStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : FavoritesRepository {

    private val gson = Gson()

    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "favorites")

    /**
     * Takes the first entries in stored array order and does not look at addedAt.
     */
    private val recentEntries: Flow<List<FavoriteEntry>> =
        context.dataStore.data
            .map { prefs -> deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").take(RECENT_LIMIT) }
            .flowOn(Dispatchers.Default)

    /**
     * Built once and shared by every getFavoriteCounts call; each DataStore change re-parses the
     * entries and rebuilds all four sets.
     */
    private val favoriteCounts: Flow<FavoriteCounts> =
        context.dataStore.data
            .map { prefs ->
                val entries = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]")
                // One id set per category; the counts are the sizes of these sets.
                fun ids(category: FavoriteCategory) =
                    entries.filter { it.category == category }.map { it.id }.toSet()
                FavoriteCounts(
                    radioIds = ids(FavoriteCategory.RADIO),
                    discIds = ids(FavoriteCategory.DISC),
                    trackIds = ids(FavoriteCategory.TRACK),
                    folderIds = ids(FavoriteCategory.FOLDER),
                )
            }
            .flowOn(Dispatchers.Default)

    /**
     * Created once at construction, so the typed getters below return the same flow object each
     * time instead of building a new chain per call.
     */
    private val favoriteRadioStationIds: Flow<Set<String>> = favoriteIds(FavoriteCategory.RADIO)
    private val favoriteDiscIds: Flow<Set<String>> = favoriteIds(FavoriteCategory.DISC)
    private val favoriteTrackIds: Flow<Set<String>> = favoriteIds(FavoriteCategory.TRACK)
    private val favoriteMusicFolderIds: Flow<Set<String>> = favoriteIds(FavoriteCategory.FOLDER)

    // region ── Folders ──

    override fun getFoldersByCategory(category: FavoriteCategory): Flow<List<FavoriteFolder>> =
        context.dataStore.data
            .map { prefs ->
                deserializeFolders(prefs[KEY_FOLDERS] ?: "[]").filter { it.category == category }
            }
            .flowOn(Dispatchers.Default)

    /**
     * Creates the folder with a random UUID id and appends it; nothing compares names, so
     * duplicate names are allowed. The returned object is the one written, so its id can be passed
     * to moveToFolder right away.
     */
    override suspend fun createFolder(name: String, category: FavoriteCategory): FavoriteFolder {
        val folder = FavoriteFolder(
            id = UUID.randomUUID().toString(),
            name = name,
            category = category,
        )
        context.dataStore.edit { prefs ->
            val current = deserializeFolders(prefs[KEY_FOLDERS] ?: "[]").toMutableList()
            current.add(folder)
            prefs[KEY_FOLDERS] = serializeFolders(current)
        }
        return folder
    }

    /**
     * Both keys change in one edit block, so a reader never sees the folder gone while entries
     * still point at it.
     */
    override suspend fun deleteFolder(folderId: String) {
        context.dataStore.edit { prefs ->
            // Remove folder
            val folders = deserializeFolders(prefs[KEY_FOLDERS] ?: "[]").toMutableList()
            folders.removeAll { it.id == folderId }
            prefs[KEY_FOLDERS] = serializeFolders(folders)
            // Move orphaned items to uncategorized
            val entries = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").toMutableList()
            for (i in entries.indices) {
                // Entries in other folders keep their folderId; released entries then appear in
                // getUncategorizedEntries for their category.
                if (entries[i].folderId == folderId) entries[i] = entries[i].copy(folderId = null)
            }
            prefs[KEY_ENTRIES] = serializeEntries(entries)
        }
    }

    override suspend fun renameFolder(folderId: String, newName: String) {
        context.dataStore.edit { prefs ->
            val folders = deserializeFolders(prefs[KEY_FOLDERS] ?: "[]").toMutableList()
            val idx = folders.indexOfFirst { it.id == folderId }
            // An unknown id leaves the stored string untouched and reports nothing to the caller.
            if (idx >= 0) {
                folders[idx] = folders[idx].copy(name = newName)
                prefs[KEY_FOLDERS] = serializeFolders(folders)
            }
        }
    }

    // endregion

    // region ── Entries ──

    override fun getEntriesByCategory(category: FavoriteCategory): Flow<List<FavoriteEntry>> =
        context.dataStore.data
            .map { prefs ->
                deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").filter { it.category == category }
            }
            .flowOn(Dispatchers.Default)

    /**
     * Matches folderId only, whatever the category, so every entry linked to that folder is
     * returned.
     */
    override fun getEntriesByFolder(folderId: String): Flow<List<FavoriteEntry>> =
        context.dataStore.data
            .map { prefs ->
                deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").filter { it.folderId == folderId }
            }
            .flowOn(Dispatchers.Default)

    /**
     * Uncategorized means folderId is null, which covers entries never filed as well as those
     * released by deleteFolder or by moveToFolder with null.
     */
    override fun getUncategorizedEntries(category: FavoriteCategory): Flow<List<FavoriteEntry>> =
        context.dataStore.data
            .map { prefs ->
                deserializeEntries(prefs[KEY_ENTRIES] ?: "[]")
                    .filter { it.category == category && it.folderId == null }
            }
            .flowOn(Dispatchers.Default)

    override fun getRecentEntries(): Flow<List<FavoriteEntry>> = recentEntries

    /**
     * An entry whose id and category are already stored is ignored, and the stored copy with its
     * dataJson stays as it was; replacing it takes updateEntry. New entries go to index 0, keeping
     * the array newest-added first for recentEntries.
     */
    override suspend fun addEntry(entry: FavoriteEntry) {
        context.dataStore.edit { prefs ->
            val current = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").toMutableList()
            val exists = current.any { it.id == entry.id && it.category == entry.category }
            if (!exists) {
                current.add(0, entry)
                prefs[KEY_ENTRIES] = serializeEntries(current)
            }
        }
    }

    override suspend fun updateEntry(entry: FavoriteEntry) {
        context.dataStore.edit { prefs ->
            val current = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").toMutableList()
            // Replaces the whole stored entry, folderId and addedAt included, with the one passed
            // in; no match means no write.
            val idx = current.indexOfFirst { it.id == entry.id && it.category == entry.category }
            if (idx >= 0) {
                current[idx] = entry
                prefs[KEY_ENTRIES] = serializeEntries(current)
            }
        }
    }

    override suspend fun removeEntry(id: String, category: FavoriteCategory) {
        context.dataStore.edit { prefs ->
            val current = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").toMutableList()
            // Removes every match by id and category and writes back even when nothing matched;
            // the same id under another category stays.
            current.removeAll { it.id == id && it.category == category }
            prefs[KEY_ENTRIES] = serializeEntries(current)
        }
    }

    /**
     * A null folderId makes the entry uncategorized; a non-null id is stored as given, without
     * checking that such a folder exists.
     */
    override suspend fun moveToFolder(entryId: String, category: FavoriteCategory, folderId: String?) {
        context.dataStore.edit { prefs ->
            val current = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]").toMutableList()
            val idx = current.indexOfFirst { it.id == entryId && it.category == category }
            if (idx >= 0) {
                current[idx] = current[idx].copy(folderId = folderId)
                prefs[KEY_ENTRIES] = serializeEntries(current)
            }
        }
    }

    // endregion

    // region ── Check favoriteness ──

    override fun isFavorite(id: String, category: FavoriteCategory): Flow<Boolean> =
        favoriteIds(category).map { id in it }

    /**
     * Builds a new flow on each call, and isFavorite wraps one per call: a RADIO set of "a" and
     * "b" yields true for "a" and false for "c".
     */
    override fun favoriteIds(category: FavoriteCategory): Flow<Set<String>> =
        context.dataStore.data
            .map { prefs ->
                deserializeEntries(prefs[KEY_ENTRIES] ?: "[]")
                    .filter { it.category == category }
                    .map { it.id }
                    .toSet()
            }
            .flowOn(Dispatchers.Default)

    override fun getFavoriteCounts(): Flow<FavoriteCounts> = favoriteCounts

    // endregion

    // region ── Radio adapters ──

    override suspend fun addRadioStation(station: RadioStation) {
        // The station is stored whole as Gson JSON, so getRadioStation can rebuild it from this
        // store alone; the entry id is stationUuid.
        val dataJson = gson.toJson(station)
        addEntry(FavoriteEntry(station.stationUuid, FavoriteCategory.RADIO, dataJson = dataJson))
    }

    override suspend fun removeRadioStation(stationUuid: String) =
        removeEntry(stationUuid, FavoriteCategory.RADIO)

    override fun getFavoriteRadioStationIds(): Flow<Set<String>> =
        favoriteRadioStationIds

    override suspend fun getRadioStation(stationUuid: String): RadioStation? {
        // Reads a single snapshot with first() instead of observing, so the result does not follow
        // later changes.
        val prefs = context.dataStore.data.first()
        val entries = deserializeEntries(prefs[KEY_ENTRIES] ?: "[]")
        val entry = entries.firstOrNull { it.id == stationUuid && it.category == FavoriteCategory.RADIO }
        return entry?.let {
            // A missing entry, or dataJson that Gson cannot turn into a RadioStation, gives null.
            try { gson.fromJson(it.dataJson, RadioStation::class.java) } catch (_: Exception) { null }
        }
    }

    // endregion

    // region ── Music adapters ──

    override suspend fun addDisc(disc: FavoriteDisc) {
        val dataJson = gson.toJson(disc)
        // Discs, tracks and music folders use their path as the entry id, so one path can be a
        // favorite in each of these categories at once.
        addEntry(FavoriteEntry(disc.path, FavoriteCategory.DISC, dataJson = dataJson))
    }

    override suspend fun removeDisc(path: String) =
        removeEntry(path, FavoriteCategory.DISC)

    override fun getFavoriteDiscIds(): Flow<Set<String>> =
        favoriteDiscIds

    override suspend fun addTrack(track: FavoriteTrack) {
        val dataJson = gson.toJson(track)
        addEntry(FavoriteEntry(track.path, FavoriteCategory.TRACK, dataJson = dataJson))
    }

    override suspend fun removeTrack(path: String) =
        removeEntry(path, FavoriteCategory.TRACK)

    override fun getFavoriteTrackIds(): Flow<Set<String>> =
        favoriteTrackIds

    override suspend fun addMusicFolder(folder: FavoriteMusicFolder) {
        val dataJson = gson.toJson(folder)
        addEntry(FavoriteEntry(folder.path, FavoriteCategory.FOLDER, dataJson = dataJson))
    }

    override suspend fun removeMusicFolder(path: String) =
        removeEntry(path, FavoriteCategory.FOLDER)

    override fun getFavoriteMusicFolderIds(): Flow<Set<String>> =
        favoriteMusicFolderIds

    // endregion

    // region ── Serialization helpers ──

    private fun serializeFolders(list: List<FavoriteFolder>): String {
        val arr = JsonArray()
        for (f in list) {
            val obj = JsonObject()
            obj.addProperty("id", f.id)
            obj.addProperty("name", f.name)
            // Category is written by enum name and read back with valueOf, so renaming a
            // FavoriteCategory constant leaves data stored under the old name unreadable.
            obj.addProperty("category", f.category.name)
            obj.addProperty("createdAt", f.createdAt)
            arr.add(obj)
        }
        return gson.toJson(arr)
    }

    /**
     * Returns an empty list when raw is not a JSON array. Elements missing id or category are
     * skipped, a missing name becomes empty and a missing createdAt 0. A non-object element or an
     * unknown category name throws inside mapNotNull, and the outer catch then empties the whole
     * result, not only that element.
     */
    internal fun deserializeFolders(raw: String): List<FavoriteFolder> {
        return try {
            val arr = JsonParser.parseString(raw).asJsonArray
            arr.mapNotNull { element ->
                val obj = element.asJsonObject
                FavoriteFolder(
                    id = obj.get("id")?.asString ?: return@mapNotNull null,
                    name = obj.get("name")?.asString ?: "",
                    category = obj.get("category")?.asString?.let { FavoriteCategory.valueOf(it) } ?: return@mapNotNull null,
                    createdAt = obj.get("createdAt")?.asLong ?: 0,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun serializeEntries(list: List<FavoriteEntry>): String {
        val arr = JsonArray()
        for (e in list) {
            val obj = JsonObject()
            obj.addProperty("id", e.id)
            obj.addProperty("category", e.category.name)
            // A null folderId goes in as JSON null; the reader treats a missing or null folderId
            // alike.
            obj.addProperty("folderId", e.folderId)
            obj.addProperty("dataJson", e.dataJson)
            obj.addProperty("addedAt", e.addedAt)
            arr.add(obj)
        }
        return gson.toJson(arr)
    }

    /**
     * Uses the same fallbacks as deserializeFolders: missing id or category skips the element,
     * missing dataJson becomes empty and addedAt 0, and a non-object element or unknown category
     * empties the whole result.
     */
    internal fun deserializeEntries(raw: String): List<FavoriteEntry> {
        return try {
            val arr = JsonParser.parseString(raw).asJsonArray
            arr.mapNotNull { element ->
                val obj = element.asJsonObject
                FavoriteEntry(
                    id = obj.get("id")?.asString ?: return@mapNotNull null,
                    category = obj.get("category")?.asString?.let { FavoriteCategory.valueOf(it) } ?: return@mapNotNull null,
                    folderId = obj.get("folderId")?.takeIf { !it.isJsonNull }?.asString,
                    dataJson = obj.get("dataJson")?.asString ?: "",
                    addedAt = obj.get("addedAt")?.asLong ?: 0,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // endregion

    companion object {
        /**
         * Internal, so the collector classes in this package read the same keys; folders and
         * entries sit under separate keys and are edited together only in deleteFolder.
         */
        internal val KEY_FOLDERS = stringPreferencesKey("favorite_folders")
        internal val KEY_ENTRIES = stringPreferencesKey("favorite_entries")
    }
}
