/*
 * Reacts to each emitted source list by finding the SAF config with the fixed library id and
 * comparing it with the current state. If that config is gone while a tree URI is set, it cancels
 * the scan and resets the settings, cache file, folder navigation and state, so the UI asks for a
 * source. If the config appears while a source is needed, it stores the config in the settings and
 * state and starts a tree scan.
 */
package ru.minevo.ui.library

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.MusicSourceConfig

/**
 * Обработчик изменения списка источников музыки.
 * Следит за удалением SAF-источника библиотеки извне и за его появлением.
 */
internal class SourcesCollector(private val model: LibraryViewModel) : FlowCollector<List<MusicSourceConfig>> {
    override suspend fun emit(value: List<MusicSourceConfig>) {
        val libraryConfig = value.filterIsInstance<MusicSourceConfig.Saf>()
            .firstOrNull { it.id == "__library_saf__" }

        // Repeated emissions without the config do nothing more, because treeUri is null after
        // clearing.
        if (libraryConfig == null && model.base.value.treeUri != null) {
            Log.d(
                "LibraryVM",
                "Library SAF config deleted externally, clearing",
            )
            model.scanJob?.cancel()
            model.settings.setLibraryTreeUri(null)
            model.settings.clearHiddenLibraryTrackPaths()
            model.deleteCacheFile()
            model.folderStack.clear()
            model.folderListings = emptyMap()
            model.base.update {
                it.copy(
                    tracks = emptyList(), folderTracks = emptyList(),
                    folderChildren = emptyList(), folderPath = null, folderTitle = null,
                    folderLoading = false, sourceName = null, treeUri = null, needsSource = true,
                )
            }
        } else if (libraryConfig != null && model.base.value.needsSource) {
            Log.d(
                "LibraryVM",
                "Library SAF config added externally: ${libraryConfig.treeUri}",
            )
            model.settings.setLibraryTreeUri(libraryConfig.treeUri)
            // isLoading is set before scanTree starts.
            model.base.update {
                it.copy(
                    isLoading = true,
                    needsSource = false,
                    sourceName = libraryConfig.displayName,
                    treeUri = libraryConfig.treeUri,
                )
            }
            model.scanTree(libraryConfig.treeUri)
        }
    }
}
