package ru.minevo.ui.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.MusicSourceRepository

class LibraryViewModel(
    private val app: Application,
    private val settings: AudioSettingsRepository,
    private val sourceRepository: MusicSourceRepository,
    private val favoritesRepository: FavoritesRepository,
) : ViewModel() {

    private val base = MutableStateFlow(LibraryUiState())

    /**
     * Returns null until a tree is chosen. Its id matches the library entry saved in addSafSource,
     * so favorites point at that source.
     */
    private fun currentConfig(): MusicSourceConfig.Saf? {
        val uri = base.value.treeUri
            ?: return null
        val sourceName = base.value.sourceName
            ?: app.getString(ru.minevo.ui.R.string.library_title)
        return MusicSourceConfig.Saf(
            id = "__library_saf__",
            displayName = sourceName,
            treeUri = uri,
        )
    }

    fun toggleTrackFavorite(track: Track) {
        viewModelScope.launch {
            // With no tree selected, the toggle does nothing.
            val safConfig = currentConfig() ?: return@launch
            favoritesRepository.toggleTrack(
                track = track,
                sourceId = safConfig.id,
                sourceKind = safConfig.kind,
            )
        }
    }

    fun toggleFolderFavorite(folder: LibraryFolder) {
        viewModelScope.launch {
            // Folder favorites are keyed by path, so the add or remove choice follows the current
            // favorite ids.
            val isFav = uiState.value.favoriteFolderIds.contains(folder.path)
            if (isFav) {
                favoritesRepository.removeMusicFolder(folder.path)
            } else {
                favoritesRepository.addMusicFolder(
                    FavoriteMusicFolder(
                        folderPath = folder.path,
                        folderName = folder.name,
                        sourceId = "__library_saf__",
                        sourceName = "SAF",
                    )
                )
            }
        }
    }

    fun reload() {
        load()
    }

    fun removeTrack(track: Track) {
        // Tracks without a source path cannot be hidden and are ignored.
        val path = track.sourcePath ?: return
        viewModelScope.launch {
            // The path is stored even when no tree is set. The rescan and the message only run
            // when a tree URI exists.
            settings.addHiddenLibraryTrackPath(path)
            val treeUri = base.value.treeUri ?: return@launch
            scanTree(treeUri)
            base.update {
                it.copy(
                    statusMessage = app.getString(ru.minevo.ui.R.string.library_track_removed),
                )
            }
        }
    }

    fun addSafSource(treeUri: Uri?) {
        if (treeUri == null) return
        viewModelScope.launch {
            try {
                // Keeps read access to the tree across app restarts. Nothing is stored if the
                // grant is refused.
                app.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (e: SecurityException) {
                android.util.Log.w("LibraryVM", "SAF permission denied: ${e.message}")
                base.update {
                    it.copy(
                        statusMessage = app.getString(ru.minevo.ui.R.string.saf_permission_denied),
                    )
                }
                return@launch
            }
            android.util.Log.d("LibraryVM", "SAF source selected: $treeUri")
            settings.setLibraryTreeUri(treeUri.toString())
            // Hidden paths are cleared whenever a tree is picked, so hidden tracks do not carry
            // over to the new tree.
            settings.clearHiddenLibraryTrackPaths()
            
            val config = MusicSourceConfig.Saf(
                id = "__library_saf__",
                displayName = guessSafName(treeUri),
                treeUri = treeUri.toString(),
            )
            sourceRepository.upsert(config)
            
            // Also register the tree as a regular source unless another source already points at it
            val existingSources = sourceRepository.getSources()
                .first()
                .filterIsInstance<MusicSourceConfig.Saf>()
            // The library entry was just saved with this same tree URI, so it has to be excluded
            // by id. Otherwise it would always match and the regular source would never be added.
            val existingFavorite = existingSources.firstOrNull { it.treeUri == treeUri.toString() && it.id != "__library_saf__" }
            if (existingFavorite == null) {
                sourceRepository.upsert(
                    MusicSourceConfig.Saf(
                        id = UUID.randomUUID().toString(),
                        displayName = config.displayName,
                        treeUri = treeUri.toString(),
                    )
                )
            }
            
            // The new source and loading flag are published before the scan starts.
            base.update {
                it.copy(
                    treeUri = treeUri.toString(),
                    needsSource = false,
                    sourceName = config.displayName,
                    isLoading = true,
                )
            }
            scanTree(treeUri.toString())
        }
    }
}
