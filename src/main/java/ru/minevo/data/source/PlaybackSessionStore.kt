/*
 * Saves one playback session as a single JSON string under one DataStore preferences key and
 * rebuilds it on load. save serializes the whole session and overwrites the stored string. load
 * reads the latest snapshot and parses it back, and clear removes the key so load then returns
 * null. Serialization and parsing are paired: fields written only when set are read back with
 * matching defaults, and unparsable input on load yields null or a dropped track instead of an
 * exception.
 */
package ru.minevo.data.source

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import dagger.hilt.android.qualifiers.ApplicationContext

import kotlinx.coroutines.flow.first

import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.SavedPlaybackSession
import ru.minevo.core.model.Track
import ru.minevo.core.repository.PlaybackSessionRepository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The delegate gives one DataStore per process for this file name, shared by every call on this
 * store.
 */
private val Context.dataStore by preferencesDataStore(name = "playback_session")

/**
 * Persists the current playback queue and playhead position to DataStore.
 */
@Singleton
class PlaybackSessionStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : PlaybackSessionRepository {

    companion object {
        /**
         * The whole session lives under this one key, so each save replaces the previous session
         * entirely.
         */
        private val KEY_SESSION = stringPreferencesKey("session_json")
    }

    // edit runs an atomic read-modify-write transaction and suspends until the new value has been
    // written.
    override suspend fun save(session: SavedPlaybackSession) {
        context.dataStore.edit { prefs ->
            prefs[KEY_SESSION] = serialize(session)
        }
    }

    override suspend fun load(): SavedPlaybackSession? {
        // first() takes the current snapshot and stops collecting; a missing key means nothing was
        // saved or clear has run.
        val raw = context.dataStore.data.first()[KEY_SESSION] ?: return null
        return deserialize(raw)
    }

    // After removal, load returns null until the next save.
    override suspend fun clear() {
        context.dataStore.edit { it.remove(KEY_SESSION) }
    }

    // ------------------------------------------------------------------------------------------
    // Serialization helpers
    // ------------------------------------------------------------------------------------------

    private fun serialize(session: SavedPlaybackSession): String = JsonObject().apply {
        add("originalQueue", session.originalQueue.toJsonArray())
        add("queue", session.queue.toJsonArray())
        addProperty("currentIndex", session.currentIndex)
        addProperty("positionMs", session.positionMs)
        addProperty("shuffleEnabled", session.shuffleEnabled)
        addProperty("repeatMode", session.repeatMode.name)
        // The flag is written only when true, and deserialize reads its absence as false, so the
        // value round-trips.
        if (session.continueToNextFolder) addProperty("continueToNextFolder", true)
    }.toString()

    // Returns null when the text is not a JSON object, has no usable queue, or holds a top-level
    // field of the wrong JSON type, since every such error ends in the catch.
    private fun deserialize(raw: String): SavedPlaybackSession? {
        return try {
            val obj = JsonParser.parseString(raw).asJsonObject
            val queue = obj.getAsJsonArray("queue").toTracks()
            // An empty queue, from a missing array or one whose every entry failed to parse, is
            // treated as no session.
            if (queue.isEmpty()) return null

            val currentIndex = obj.get("currentIndex")?.asInt ?: 0
            // A missing or fully unparsable originalQueue falls back to the restored queue.
            val originalQueue = obj.getAsJsonArray("originalQueue")?.toTracks()
                ?.takeIf { it.isNotEmpty() } ?: queue
            // currentIndex is clamped to the queue, so a stored 7 with three tracks becomes 2 and
            // -1 becomes 0; the queue is known to be non-empty here, so lastIndex is at least 0.
            // Unknown repeat names map to OFF rather than throwing as valueOf would.
            SavedPlaybackSession(
                originalQueue = originalQueue,
                queue = queue,
                currentIndex = currentIndex.coerceIn(0, queue.lastIndex),
                positionMs = obj.get("positionMs")?.asLong ?: 0L,
                shuffleEnabled = obj.get("shuffleEnabled")?.asBoolean ?: false,
                repeatMode = obj.get("repeatMode")?.asString
                    ?.let { name -> RepeatMode.entries.firstOrNull { it.name == name } }
                    ?: RepeatMode.OFF,
                continueToNextFolder = obj.get("continueToNextFolder")?.asBoolean ?: false,
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun List<Track>.toJsonArray() = JsonArray().apply {
        this@toJsonArray.forEach { track -> add(track.toJson()) }
    }

    // Entries that cannot be parsed are skipped.
    private fun JsonArray?.toTracks(): List<Track> =
        this?.mapNotNull { element ->
            try {
                // Non-object elements throw from asJsonObject and are caught below, and a null
                // from toTrack when there is no uri is dropped by mapNotNull.
                element.asJsonObject.toTrack()
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()

    // Optional fields are omitted when they are null, zero or false, and toTrack restores exactly
    // those defaults.
    private fun Track.toJson() = JsonObject().apply {
        addProperty("id", id)
        addProperty("title", title)
        addProperty("artist", artist)
        addProperty("album", album)
        addProperty("durationMs", durationMs)
        addProperty("uri", uri.toString())
        artworkUri?.let { addProperty("artworkUri", it.toString()) }
        addProperty("format", format.name)
        addProperty("sourceKind", sourceKind.name)
        sourceId?.let { addProperty("sourceId", it) }
        sourcePath?.let { addProperty("sourcePath", it) }
        if (cueOffsetMs > 0L) addProperty("cueOffsetMs", cueOffsetMs)
        if (isCueTrack) addProperty("isCueTrack", true)
        cueFilePath?.let { addProperty("cueFilePath", it) }
    }

    private fun JsonObject.toTrack(): Track? {
        // uri is the only required field. id falls back to the uri string, unknown enum names fall
        // back to UNKNOWN and SAF, and explicit JSON nulls in the three nullable path fields
        // become null rather than throwing.
        val uri = get("uri")?.asString ?: return null
        return Track(
            id = get("id")?.asString ?: uri,
            title = get("title")?.asString ?: "",
            artist = get("artist")?.asString ?: "",
            album = get("album")?.asString ?: "",
            durationMs = get("durationMs")?.asLong ?: 0L,
            uri = Uri.parse(uri),
            artworkUri = get("artworkUri")?.asString?.let { Uri.parse(it) },
            format = get("format")?.asString
                ?.let { name -> AudioFormat.entries.firstOrNull { it.name == name } }
                ?: AudioFormat.UNKNOWN,
            sourceKind = get("sourceKind")?.asString
                ?.let { name -> MusicSourceKind.entries.firstOrNull { it.name == name } }
                ?: MusicSourceKind.SAF,
            sourceId = get("sourceId")?.takeUnless { it.isJsonNull }?.asString,
            sourcePath = get("sourcePath")?.takeUnless { it.isJsonNull }?.asString,
            cueOffsetMs = get("cueOffsetMs")?.asLong ?: 0L,
            isCueTrack = get("isCueTrack")?.asBoolean ?: false,
            cueFilePath = get("cueFilePath")?.takeUnless { it.isJsonNull }?.asString,
        )
    }
}
