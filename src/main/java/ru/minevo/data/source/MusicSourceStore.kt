/*
 * Persists the configured music sources as one JSON array string in a preferences DataStore, with
 * the id of the last used source stored beside it. Each write reads the current array, changes it
 * and writes it back inside a single DataStore edit. The sources flow parses the string again on
 * every change. After an SMB config is saved or removed, the SMB connection pool invalidates it,
 * outside the edit.
 */
package ru.minevo.data.source

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.repository.MusicSourceRepository

private val Context.dataStore by preferencesDataStore(name = "music_sources")

@Singleton
class MusicSourceStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val smbPool: SmbConnectionPool,
) : MusicSourceRepository {

    private val gson = Gson()

    // Emits the whole parsed list again whenever any key in this store changes, including the last
    // source id; parsing runs on Dispatchers.Default.
    override val sources: Flow<List<MusicSourceConfig>> = context.dataStore.data
        .map { prefs ->
            val raw = prefs[KEY_SOURCES].orEmpty()
            // A missing or empty string gives an empty list without parsing.
            if (raw.isEmpty()) emptyList() else deserialize(raw)
        }
        .flowOn(Dispatchers.Default)

    override val lastSourceId: Flow<String?> = context.dataStore.data
        .map { prefs -> prefs[KEY_LAST_SOURCE] }

    override suspend fun upsert(config: MusicSourceConfig) {
        // Reading and writing inside one edit keeps the read-modify-write atomic with respect to
        // other edits of this store.
        context.dataStore.edit { prefs ->
            val list = prefs[KEY_SOURCES]?.let { deserialize(it) }.orEmpty().toMutableList()
            val idx = list.indexOfFirst { it.id == config.id }
            // Matching by id keeps the position: with [A, B], upserting a changed B gives [A, B'],
            // while a new id C gives [A, B, C].
            if (idx >= 0) list[idx] = config else list.add(config)
            prefs[KEY_SOURCES] = serialize(list)
        }
        // Runs only after the edit has been written; non-SMB configs leave the pool untouched.
        if (config is MusicSourceConfig.Smb) smbPool.invalidate(config)
    }

    override suspend fun delete(id: String) {
        // Captured inside the edit so the pool is invalidated with the config as it was stored,
        // not just its id.
        var removed: MusicSourceConfig? = null
        context.dataStore.edit { prefs ->
            val list = prefs[KEY_SOURCES]?.let { deserialize(it) }.orEmpty()
            removed = list.firstOrNull { it.id == id }
            // filterNot drops every entry with this id, duplicates included, while removed holds
            // only the first match.
            prefs[KEY_SOURCES] = serialize(list.filterNot { it.id == id })
            // Clearing the last source here keeps lastSourceId from pointing at a source that no
            // longer exists.
            if (prefs[KEY_LAST_SOURCE] == id) prefs.remove(KEY_LAST_SOURCE)
        }
        (removed as? MusicSourceConfig.Smb)?.let(smbPool::invalidate)
    }

    override suspend fun setLastSource(id: String?) {
        context.dataStore.edit { prefs ->
            if (id == null) prefs.remove(KEY_LAST_SOURCE) else prefs[KEY_LAST_SOURCE] = id
        }
    }

    // Suspends for the flow's first emission, so this is a snapshot and later changes are not
    // seen.
    override suspend fun getById(id: String): MusicSourceConfig? =
        sources.first().firstOrNull { it.id == id }

    private fun serialize(list: List<MusicSourceConfig>): String {
        val arr = JsonArray()
        list.forEach { cfg ->
            val obj = JsonObject().apply {
                // The enum name is stored so that deserialize can turn it back with valueOf.
                addProperty("kind", cfg.kind.name)
                addProperty("id", cfg.id)
                addProperty("name", cfg.displayName)
                when (cfg) {
                    is MusicSourceConfig.Saf -> {
                        addProperty("treeUri", cfg.treeUri)
                    }
                    is MusicSourceConfig.Smb -> {
                        addProperty("host", cfg.host)
                        addProperty("port", cfg.port)
                        addProperty("share", cfg.share)
                        addProperty("path", cfg.path)
                        // Null credentials are left out rather than written as JSON null;
                        // deserialize accepts either form.
                        cfg.username?.let { addProperty("username", it) }
                        cfg.password?.let { addProperty("password", it) }
                        cfg.domain?.let { addProperty("domain", it) }
                    }
                }
            }
            arr.add(obj)
        }
        return gson.toJson(arr)
    }

    // Two layers of runCatching apply: if the string is not a JSON array, the result is empty; if
    // one element lacks a required field or names an unknown kind, only that element is dropped.
    // For example, [a valid Saf entry, {"kind":"FTP"}] yields just the Saf config.
    private fun deserialize(raw: String): List<MusicSourceConfig> = runCatching {
        val arr = JsonParser.parseString(raw).asJsonArray
        arr.mapNotNull { el ->
            runCatching {
                val obj = el.asJsonObject
                val kind = MusicSourceKind.valueOf(obj["kind"].asString)
                val id = obj["id"].asString
                val name = obj["name"].asString
                when (kind) {
                    MusicSourceKind.SAF -> MusicSourceConfig.Saf(
                        id = id,
                        displayName = name,
                        treeUri = obj["treeUri"].asString,
                    )
                    MusicSourceKind.SMB -> MusicSourceConfig.Smb(
                        id = id,
                        displayName = name,
                        host = obj["host"].asString,
                        port = obj["port"]?.asInt ?: 445,
                        share = obj["share"].asString,
                        path = obj["path"]?.asString ?: "",
                        username = obj["username"]?.takeIf { !it.isJsonNull }?.asString,
                        password = obj["password"]?.takeIf { !it.isJsonNull }?.asString,
                        domain = obj["domain"]?.takeIf { !it.isJsonNull }?.asString,
                    )
                    // These kinds have no stored config and are skipped
                    MusicSourceKind.DLNA, MusicSourceKind.RADIO -> null
                }
            }.getOrNull()
        }
    }.getOrDefault(emptyList())

    public companion object {
        // Only these two keys are read or written by the methods above.
        private val KEY_SOURCES = stringPreferencesKey("sources_json")
        private val KEY_LAST_SOURCE = stringPreferencesKey("last_source_id")
        private const val ID = "id"
        private const val NAME = "name"
        private const val KIND = "kind"
        private const val TREE_URI = "treeUri"
        private const val HOST = "host"
        private const val SHARE = "share"
        private const val USERNAME = "username"
        private const val PASSWORD = "password"
        private const val DOMAIN = "domain"
        private const val PATH = "path"
        private const val PORT = "port"
    }
}
