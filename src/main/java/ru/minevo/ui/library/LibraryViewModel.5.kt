package ru.minevo.ui.library

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.ui.R

class LibraryViewModel(
    private val app: Application,
    private val settings: AudioSettingsRepository,
    private val sourceRepository: MusicSourceRepository,
) : ViewModel() {

    private val base = MutableStateFlow(LibraryUiState())

    /** Flat folder list, as restored from the cache. */
    @Volatile private var folderData: List<FolderData> = emptyList()
    /** Child folders keyed by parent path; the null key holds the top-level folders. */
    @Volatile private var childrenMap: Map<String?, List<LibraryFolder>> = emptyMap()

    companion object {
        // A fixed id makes every upsert replace the same library source. Note that the UI state's
        // sourceId holds the tree URI, not this id.
        private const val LIBRARY_SAF_SOURCE_ID = "__library_saf__"
    }

    private fun restoreFromCache() {
        viewModelScope.launch {
            val savedUri = settings.libraryTreeUri.first()
            if (savedUri.isNullOrBlank()) {
                base.update { it.copy(isRootLoading = false, needsSetup = true) }
                return@launch
            }
            // Only an exact persisted read grant on this tree URI counts. Without one, the saved
            // URI and the cache are cleared so the UI returns to setup.
            if (!hasPersistablePermission(Uri.parse(savedUri))) {
                Log.w("LibraryVM", "SAF permission lost for $savedUri, clearing")
                settings.setLibraryTreeUri(null)
                deleteCacheFile()
                base.update { it.copy(isRootLoading = false, needsSetup = true) }
                return@launch
            }
            val sourceName = guessSafName(Uri.parse(savedUri))
            val config = MusicSourceConfig.Saf(
                id = LIBRARY_SAF_SOURCE_ID, displayName = sourceName, treeUri = savedUri,
            )
            // The source is registered before the cache is read, so it exists whichever branch
            // follows.
            sourceRepository.upsert(config)
            val cache = readCacheFile()
            val hiddenPaths = settings.hiddenLibraryTrackPaths.first()
            // The cache is only trusted when its version is 2 and no track paths are hidden.
            // Otherwise an existing cache file is deleted, and a rescan starts only if hidden
            // paths exist.
            if (cache != null && cache.version == 2 && hiddenPaths.isEmpty()) {
                // Cache is current and nothing is hidden: restore folders and tracks from it
                val data = cache.folders.map { f ->
                    FolderData(f.path, f.name, f.parentPath, f.trackCount,
                        f.artworkUri?.let { runCatching { Uri.parse(it) }.getOrNull() })
                }
                // An empty cached folder list leaves the current folderData and childrenMap
                // untouched.
                if (data.isNotEmpty()) {
                    folderData = data
                    finalizeFolders(data)
                }

                val tracks = cache.tracks.map { it.toTrack() }
                val treeUri = Uri.parse(savedUri)
                val sourceName = guessSafName(treeUri)
                // rootFolders reads childrenMap, so this update must follow finalizeFolders.
                base.update {
                    it.copy(
                        isRootLoading = false, rootTracks = tracks,
                        rootFolders = childrenMap[null] ?: emptyList(),
                        needsSetup = false, sourceName = sourceName, sourceId = savedUri,
                    )
                }
                loadFolderLevel(null)
            } else {
                if (cache != null) deleteCacheFile()
                val treeUri = Uri.parse(savedUri)
                val sourceName = guessSafName(treeUri)
                base.update {
                    it.copy(isRootLoading = false, needsSetup = false, sourceName = sourceName, sourceId = savedUri)
                }
                if (hiddenPaths.isNotEmpty()) {
                    scanTree(savedUri)
                }
            }
        }
    }

    private fun load() {
        viewModelScope.launch {
            val savedUri = settings.libraryTreeUri.first()
            if (savedUri.isNullOrBlank()) {
                base.update { it.copy(isRootLoading = false, needsSetup = true) }
                return@launch
            }
            val treeUri = Uri.parse(savedUri)
            if (!hasPersistablePermission(treeUri)) {
                Log.w("LibraryVM", "SAF permission lost for $savedUri, clearing")
                settings.setLibraryTreeUri(null)
                deleteCacheFile()
                base.update { it.copy(isRootLoading = false, needsSetup = true) }
                return@launch
            }
            base.update { it.copy(needsSetup = false, sourceName = guessSafName(Uri.parse(savedUri)), sourceId = savedUri) }
            // Falls back to the library_title string when no source name was guessed.
            val sourceNameEffective = base.value.sourceName ?: app.getString(R.string.library_title)
            val config = MusicSourceConfig.Saf(id = LIBRARY_SAF_SOURCE_ID, displayName = sourceNameEffective, treeUri = savedUri)
            sourceRepository.upsert(config)
            scanTree(savedUri)
        }
    }

    private fun hasPersistablePermission(uri: Uri): Boolean {
        val resolver = app.contentResolver
        return resolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission
        }
    }

}
