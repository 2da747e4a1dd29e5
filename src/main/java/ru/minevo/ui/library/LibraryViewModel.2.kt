package ru.minevo.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.repository.toTrack

// Folder-level loading: reads the hidden paths, loads the folder listing, filters files,
// applies cue handling, reads tags while publishing progress in batches and finally
// publishes the sorted tracks to the state.
class LibraryViewModel(
    private val settings: AudioSettingsRepository,
    private val metadataProvider: TrackMetadataProvider,
    private val cueIntegrator: CueIntegrator,
) : ViewModel() {

    private val base = MutableStateFlow(LibraryUiState())
    @Volatile
    private var folderInfo: Map<String, LibraryFolder> = emptyMap()
    @Volatile
    private var childrenMap: Map<String, List<LibraryFolder>> = emptyMap()
    @Volatile
    private var folderListings: Map<String, FolderListing> = emptyMap()

    private fun loadFolderLevel(path: String?) {
        val config = currentConfig() ?: return

        viewModelScope.launch {
            // Takes one snapshot of the hidden set, so later changes do not refilter this load.
            val hiddenPaths = settings.getHiddenLibraryTrackPaths().first()

            base.update {
                it.copy(
                    tracks = emptyList(),
                    currentPath = path,
                    currentTitle = path?.let { p -> folderInfo[p]?.name },
                    isRefreshingTracks = true,
                )
            }

            base.update {
                it.copy(
                    folders = childrenMap[path].orEmpty(),
                )
            }

            val listing = folderListings[path]
                ?: withContext(Dispatchers.IO) {
                    loadFolderListing(config, path)
                }
            val files = (listing?.files ?: emptyList()).filter { it.path !in hiddenPaths }
            val folderArtwork = path?.let { folderInfo[it]?.artworkUri }

            val cueResult = if (files.any { it.path.endsWith(".cue", ignoreCase = true) }) {
                cueIntegrator.processCueFiles(config, files, folderArtwork)
            } else null

            val normalTracks = if (cueResult != null) {
                // Drops the sheets themselves and the physical files that the cue integration
                // marks as hidden.
                files.filter { it.path !in cueResult.hiddenPhysicalPaths && !it.path.endsWith(".cue", ignoreCase = true) }
                    .map { it.toTrack(config).copy(artworkUri = folderArtwork) }
            } else files.map { it.toTrack(config).copy(artworkUri = folderArtwork) }

            val allTracks = normalTracks + (cueResult?.virtualTracks ?: emptyList())

            base.update {
                it.copy(tracks = allTracks, isRefreshingTracks = false)
            }

            val mutableTracks = allTracks.toMutableList()
            // This map is built from the state published just above, so it normally holds the
            // freshly built tracks. An entry counts as already tagged only if its duration is
            // positive or its title differs from the file name; otherwise the tags are read again.
            val cachedTracksByPath = base.value.tracks.associateBy { it.sourcePath }
            val filesByPath = files.associateBy { it.path }
            var pendingEmits = 0
            for (index in mutableTracks.indices) {
                val track = mutableTracks[index]
                // Cue tracks are skipped here; their fields come from cue processing.
                if (track.isCueTrack) continue
                val file = filesByPath[track.sourcePath] ?: continue
                val cached = cachedTracksByPath[track.sourcePath]
                if (cached != null && (cached.durationMs > 0L || cached.title != file.name)) {
                    mutableTracks[index] = cached.copy(artworkUri = cached.artworkUri ?: folderArtwork)
                } else {
                    try {
                        val metadata = metadataProvider.readTags(config, file.path)
                        mutableTracks[index] = track.copy(
                            title = metadata.title,
                            artist = metadata.artist,
                            album = metadata.album,
                            durationMs = metadata.durationMs,
                            artworkUri = metadata.artworkUri ?: folderArtwork,
                        )
                    } catch (_: Exception) {
                        // Оставляем имя файла, если тег не удалось прочитать.
                        continue
                    }
                }
                // A failed tag read continues before this point, so that track keeps its file-name
                // title and does not count toward a batch.
                pendingEmits += 1
                // Publishes a copy every 25 updated tracks. For example, with 60 updates,
                // snapshots go out after 25 and 50, and the last 10 appear only in the final
                // sorted update.
                if (pendingEmits >= 25) {
                    base.update { it.copy(tracks = mutableTracks.toList()) }
                    pendingEmits = 0
                }
            }

            // Snapshots until here are unsorted: normal tracks first, then cue tracks. The sort
            // mode is read at this moment.
            base.update {
                it.copy(
                    tracks = sortTracks(mutableTracks, base.value.sortMode),
                )
            }
        }
    }
}
