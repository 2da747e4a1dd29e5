package ru.minevo.ui.library

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.minevo.core.cue.CueProcessingResult
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.repository.toTrack
import ru.minevo.ui.R

class LibraryViewModel(
    val app: Application,
    private val metadataProvider: TrackMetadataProvider,
    val settings: AudioSettingsRepository,
) : ViewModel() {

    private var scanJob: Job? = null

    val base: MutableStateFlow<LibraryUiState> = MutableStateFlow(LibraryUiState())

    val folderStack: ArrayDeque<String> = ArrayDeque()

    private class ScanResult(
        val walk: TreeWalk,
        val files: List<AudioEntry>,
        val folders: List<FolderData>,
        val cueResult: CueProcessingResult?,
    )

    // ── Сканирование ──────────────────────────────────────────────────────────

    /**
     * Сканирует дерево SAF по URI дерева.
     * Первоначально возвращает все треки на обработку; их метаданные затем обогащаются в фоновом режиме.
     * Файлы CUE обрабатываются и генерируют соответствующие предопределённые треки.
     */
    fun scanTree(treeUri: String) {
        // A new scan supersedes the old one so two scans do not both write tracks into the same
        // state.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            folderStack.clear()
            base.update {
                it.copy(
                    isScanning = true,
                    tracks = emptyList(),
                    currentSubFolderTracks = emptyList(),
                    subFolders = emptyList(),
                    filteredTracks = null,
                    filteredCurrentSubTracks = null,
                    isSearching = false,
                )
            }

            val libLabel = base.value.sourceName ?: app.getString(R.string.library_title)
            val config = MusicSourceConfig.Saf(
                id = "__library_saf__",
                displayName = libLabel,
                treeUri = treeUri,
            )
            // Hidden paths are read once per scan; changes made later apply only on the next scan.
            val hidden = settings.hiddenLibraryTrackPaths.first()
            try {
                // Поэтапное сканирование: сначала перечисляем все файлы. Только затем читаем метаданные.
                val result = withContext(Dispatchers.IO) {
                    scanFiles(config, hidden)
                }
                val files = result.files
                val folders = result.folders
                val cueResult = result.cueResult
                // With no files there is nothing to enrich, but the folder list is still cached.
                if (files.isEmpty()) {
                    base.update { it.copy(isScanning = false) }
                    saveCacheFile(emptyList(), folders)
                    return@launch
                }

                // Строим треки — UI покажет элементы сразу
                val initialTracks = if (cueResult == null) {
                    files.map { file -> file.toTrack(config) }
                } else {
                    // Physical files covered by a CUE sheet, and the .cue files themselves, are
                    // replaced by the sheet's virtual tracks.
                    val visible = files.filter { it.path !in cueResult.hiddenPhysicalPaths && !it.path.endsWith(".cue", ignoreCase = true) }
                    visible.map { file -> file.toTrack(config) } + cueResult.virtualTracks
                }

                // Scanning is marked finished here, before enrichment, so the list is usable while
                // tags load.
                base.update { it.copy(tracks = initialTracks, isScanning = false) }
                saveCacheFile(initialTracks, folders)
                loadFolderLevel(base.value.folderPath)

                // Фон: анотация метаданных batch-ами. Копируем список в индексированный массив
                // для частых обновлений — исходный val initialTracks уже был опубликован в state.
                val workingList = initialTracks.toMutableList()
                val fileMap = files.associateBy { entry -> entry.path }

                var batchCount = 0
                for (i in workingList.indices) {
                    // Lets a cancelled scan stop between files, not only at suspension points.
                    coroutineContext.ensureActive()
                    val track = workingList[i]
                    // CUE tracks already carry their metadata.
                    if (track.isCueTrack) continue
                    val entry = fileMap[track.sourcePath] ?: continue

                    // Ошибка чтения тегов одного файла не прерывает обогащение
                    val tags = try {
                        metadataProvider.readTags(config, entry.path)
                    } catch (e: Exception) {
                        // The track keeps its file-derived fields.
                        continue
                    }

                    workingList[i] = track.copy(
                        title = tags.title,
                        artist = tags.artist,
                        album = tags.album,
                        durationMs = tags.durationMs,
                        artworkUri = tags.artworkUri,
                    )

                    // Publishes every 25 enriched tracks: with 60 enriched, updates go out at 25
                    // and 50, and the last 10 appear only with the final sorted list. toList()
                    // publishes a snapshot, so later writes to workingList do not change the
                    // published state.
                    if (++batchCount >= 25) {
                        batchCount = 0
                        base.update { it.copy(tracks = workingList.toList()) }
                    }
                }

                // По завершении — финальное состояние с сортировкой
                val sorted = sortTracks(workingList, base.value.sortMode)
                base.update { it.copy(tracks = sorted) }
                saveCacheFile(workingList, folders)
                Log.d("LibraryVM", "scanTree: enrichment complete")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("LibraryVM", "scanTree failed", e)
                base.update {
                    it.copy(
                        isScanning = false,
                        error = app.getString(R.string.library_scan_error, e.message ?: ""),
                    )
                }
            }
        }
    }
}
