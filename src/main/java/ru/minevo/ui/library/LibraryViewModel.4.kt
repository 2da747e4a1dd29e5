package ru.minevo.ui.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceRepository

class LibraryViewModel(
    private val app: Application,
    private val settings: AudioSettingsRepository,
    private val sourceRepository: MusicSourceRepository,
) : ViewModel() {

    // Library UI state, including the resolved SAF tree uri; read synchronously via StateFlow.value.
    private val base = MutableStateFlow(LibraryUiState())

    private val folderStack = ArrayDeque<String>()

    /**
     * The whole map is replaced, never mutated, so volatile makes each new map visible to other
     * threads.
     */
    @Volatile private var folderListings: Map<String, FolderListing> = emptyMap()

    private val cacheGson = Gson()

    private var scanJob: Job? = null

    /**
     * Removes the library root: SAF uri permission, persisted tree, hidden list,
     * internal library source row, the matching SAF source, and this viewModel state.
     */
    fun clearSource() {
        viewModelScope.launch {
            // Read before the state reset below clears it, because it is needed later to find the
            // matching stored SAF source.
            val treeUri = base.value.treeUri
            if (treeUri != null) {
                // The release throws if the permission is no longer held, and clearing must
                // continue regardless.
                runCatching {
                    app.contentResolver.releasePersistableUriPermission(
                        Uri.parse(treeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
            settings.setLibraryTreeUri(null)
            settings.clearHiddenLibraryTrackPaths()
            sourceRepository.delete(LIBRARY_SOURCE_ID)
            // The internal row was deleted just above, so only a separate SAF source with the same
            // tree uri is removed here.
            val stored = sourceRepository.sources.first()
                .filterIsInstance<MusicSourceConfig.Saf>()
                .firstOrNull { it.treeUri == treeUri && it.id != LIBRARY_SOURCE_ID }
                ?.id
            if (stored != null) sourceRepository.delete(stored)

            // Stop any running scan before its folders and tracks are wiped.
            scanJob?.cancel()
            deleteCacheFile()
            folderStack.clear()
            folderListings = emptyMap()
            base.update {
                it.copy(
                    folders = emptyList(),
                    tracks = emptyList(),
                    breadcrumbs = emptyList(),
                    currentPrefixPath = null,
                    treeUri = null,
                    isScanning = false,
                    isSynced = true,
                    scanProgressText = null,
                    scanStatusText = null,
                )
            }
        }
    }

    fun consumeMessage() {
        base.update {
            it.copy(message = null)
        }
    }

    // ---- Persistent library cache (JSON in cacheDir) ----

    private fun getCacheFile() = File(app.cacheDir, "library_cache.json")

    /**
     * Returns null when the file is missing or unreadable. A corrupt file is deleted so later
     * reads do not keep failing on it.
     */
    private suspend fun readCacheFile(): LibraryCache? = withContext(Dispatchers.IO) {
        val file = getCacheFile()
        if (!file.exists()) return@withContext null
        try {
            cacheGson.fromJson(file.readText(), LibraryCache::class.java)
        } catch (e: Exception) {
            Log.w("LibraryVM", "Failed to read library cache", e)
            file.delete()
            null
        }
    }

    private suspend fun saveCacheFile(
        tracks: List<Track>,
        folders: List<FolderData>,
    ): Unit = withContext(Dispatchers.IO) {
        // The cache is best effort: a failed write is only logged and the in-memory state is kept.
        try {
            getCacheFile().writeText(cacheGson.toJson(LibraryCache(tracks, folders)))
        } catch (e: Exception) {
            Log.w("LibraryVM", "Failed to write library cache", e)
        }
    }

    private fun deleteCacheFile() {
        getCacheFile().delete()
    }

    companion object {
        // Id of the internal source row that backs the library tree.
        private const val LIBRARY_SOURCE_ID = "__library_saf__"
    }
}
