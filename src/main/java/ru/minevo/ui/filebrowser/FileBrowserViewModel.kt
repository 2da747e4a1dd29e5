/*
 * Drives a folder browser over a music source. It keeps the current listing, a back stack, the
 * search flags and the folder artwork in one mutable state, and merges that state with playback
 * and favorites flows into the state the screen reads. setSource must run first: it resolves the
 * source config and loads the root. Every later navigation goes through load, which cancels any
 * listing still in flight, so only the newest folder reaches the state. Playing builds a queue
 * from the audio and CUE entries currently listed, and the favorite toggles add or remove entries
 * keyed by path or track id, tagged with the source config.
 */
package ru.minevo.ui.filebrowser

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.FolderEntry
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.repository.toTrack
import ru.minevo.ui.R
import ru.minevo.ui.favorites.SacdMetadataScanner
import ru.minevo.ui.player.PlaybackController

/**
 * ViewModel просмотра папки источника. Сам двигает путь (navigate up/into) и список
 * элементов — экран не перезагружается при переходе по папкам.
 *
 * [play]/[playCueTrack] ставят в очередь все доступные треки текущей папки
 * (обычные аудио + виртуальные CUE) и запускают с выбранного.
 *
 * Обложку папки достаем [MusicSourceBrowser.readSmallFile] и отдаем байты в состояние.
 */
@HiltViewModel
class FileBrowserViewModel @Inject constructor(
    private val sourceRepository: MusicSourceRepository,
    private val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider,
    private val playback: PlaybackController,
    private val favoritesRepository: FavoritesRepository,
    private val sacdScanner: SacdMetadataScanner,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * Config of the current source, set only by setSource. load, play and playCueTrack return
     * early while it is null.
     */
    private var config: MusicSourceConfig? = null

    /**
     * Coroutine of the latest listing. Cancelling it on the next load keeps a slow, older folder
     * from overwriting the entries of a newer one.
     */
    private var loadJob: Job? = null

    /**
     * Tag-reading coroutine started by play. It is cancelled when another play or playCueTrack
     * starts, so a late artwork update cannot replace the queue of a newer track.
     */
    private var artworkJob: Job? = null

    /** Стек каталогов для «назад». null = корень источника. */
    private val pathStack = ArrayDeque<String?>()

    /**
     * Turns the .cue files of a listing into virtual tracks and reports which physical audio files
     * they cover.
     */
    private val cueIntegrator = CueIntegrator(browser, metadataProvider)

    /**
     * The only writable state, always changed through update. playingPath and the favorite id sets
     * are filled in by uiState, not here.
     */
    private val base = MutableStateFlow(FileBrowserUiState(title = appContext.getString(R.string.file_browser_default_title)))

    /**
     * Состояние для UI: combine base (full_state с entries) с playback state и favoriteAudioIds.
     * combine() вместо map() чтобы смена воспроизведения вызывала пересчет playingPath.
     */
    val uiState: StateFlow<FileBrowserUiState> =
        combine(
            base,
            playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack },
            favoritesRepository.getFavoriteDiscIds(),
            favoritesRepository.getFavoriteTrackIds(),
            favoritesRepository.getFavoriteMusicFolderIds()
        ) { baseState, playbackState, favDiscIds, favTrackIds, favFolderIds ->
            baseState.copy(
                playingPath = playbackState.currentTrack?.id,
                favoriteAudioIds = favDiscIds + favTrackIds,
                favoriteFolderIds = favFolderIds
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), base.value)

    /**
     * A repeated call for the source already held is ignored, keeping the path and back stack.
     * config is assigned only after getById returns, so a second call made before then reloads.
     */
    fun setSource(sourceId: String) {
        if (config?.id == sourceId) return
        // The stack is cleared before the lookup, so goBack on the new source returns false until
        // a folder has been opened.
        pathStack.clear()
        viewModelScope.launch {
            val cfg = sourceRepository.getById(sourceId)
            // Unknown id: the screen is marked loaded with an empty list, and config is left
            // unchanged.
            if (cfg == null) {
                base.update { it.copy(sourceLoaded = true, entries = emptyList()) }
                return@launch
            }
            config = cfg
            // sourceLoaded stays false until the first listing of the root arrives in load.
            base.update { it.copy(title = cfg.displayName, sourceConfig = cfg, sourceLoaded = false) }
            load(null)
        }
    }

    /**
     * Reloads the folder shown now; a null path reloads the source root.
     */
    fun refresh() = load(base.value.currentPath)

    fun openFolder(path: String) {
        val current = base.value.currentPath
        // Кладем предыдущую папку в стек; не пушим саму себя при самоссылке.
        if (path != current) pathStack.addLast(current)
        load(path)
    }

    /** True — ушли вверх по виртуальной иерархии; false — уже на корне источника. */
    fun goBack(): Boolean {
        // An empty stack means this source's starting folder is shown, so the caller handles back
        // itself.
        if (pathStack.isEmpty()) return false
        // A popped null loads the source root.
        val prev = pathStack.removeLast()
        load(prev)
        return true
    }

    fun onQueryChanged(q: String) = base.update { it.copy(query = q) }

    /**
     * Turning search off clears the query; turning it on keeps the current query.
     */
    fun onToggleSearch() = base.update { it.copy(isSearchActive = !it.isSearchActive, query = if (it.isSearchActive) "" else it.query) }

    fun onCloseSearch() = base.update { it.copy(isSearchActive = false, query = "") }

    /** Переключает состояние избранного для аудио-файла. */
    fun toggleFavorite(audio: AudioEntry) {
        viewModelScope.launch {
            // A file counts as a disc by its extension field or by a case-insensitive .iso suffix,
            // so "Album.ISO" becomes DISC and "a.flac" becomes TRACK.
            val isIso = audio.extension == "iso" || audio.path.endsWith(".iso", ignoreCase = true)
            val category = if (isIso) FavoriteCategory.DISC else FavoriteCategory.TRACK
            // favoriteAudioIds merges disc and track ids, so one lookup decides removal for both
            // categories.
            val isFavorite = uiState.value.favoriteAudioIds.contains(audio.path)

            if (isFavorite) {
                // Удаляем
                favoritesRepository.removeEntry(audio.path, category)
            } else {
                // Добавляем
                val cfg = config
                if (isIso) {
                    val disc = FavoriteDisc(
                        path = audio.path,
                        name = audio.name,
                        sizeBytes = audio.sizeBytes,
                        sourceId = cfg?.id,
                        sourceKind = cfg?.kind?.name,
                        sourcePath = audio.path
                    )
                    favoritesRepository.addDisc(disc)
                    // Асинхронно сканируем ISO для автоматического сохранения метаданных
                    // Не ждем сканирования - запускаем отдельной корутиной
                    viewModelScope.launch {
                        val updatedDisc = sacdScanner.scanAndUpdate(disc)
                        // Обновляем запись в БД с найденными метаданными если они появились
                        if (updatedDisc.albumTitle != null) {
                            // Обновляем метаданные через updateEntry с полным JSON
                            val metadataJson = Gson().toJson(updatedDisc)
                            favoritesRepository.updateEntry(
                                FavoriteEntry(
                                    id = disc.path,
                                    category = FavoriteCategory.DISC,
                                    dataJson = metadataJson
                                )
                            )
                        }
                    }
                } else {
                    val track = FavoriteTrack(
                        path = audio.path,
                        name = audio.name,
                        extension = audio.path.substringAfterLast('.', ""),
                        sizeBytes = audio.sizeBytes,
                        sourceId = cfg?.id,
                        sourceKind = cfg?.kind?.name,
                        sourcePath = audio.path
                    )
                    favoritesRepository.addTrack(track)
                }
            }
        }
    }

    /**
     * Переключает состояние избранного для трека CUE.
     * Использует track.id как уникальный идентификатор в БД.
     */
    fun toggleCueFavorite(track: ru.minevo.core.model.Track) {
        viewModelScope.launch {
            // CUE tracks are stored in the TRACK category under track.id, not under a file path.
            val isFavorite = uiState.value.favoriteAudioIds.contains(track.id)

            if (isFavorite) {
                favoritesRepository.removeEntry(track.id, FavoriteCategory.TRACK)
            } else {
                val cfg = config
                val favorite = FavoriteTrack(
                    path = track.id,
                    name = "${track.artist} — ${track.title}",
                    extension = track.cueFilePath?.substringAfterLast('.', "") ?: "",
                    sizeBytes = -1L,
                    sourceId = cfg?.id,
                    sourceKind = cfg?.kind?.name,
                    sourcePath = track.cueFilePath ?: track.sourcePath ?: track.id
                )
                favoritesRepository.addTrack(favorite)
            }
        }
    }

    /** Переключает состояние избранного для папки. */
    fun toggleFolderFavorite(entry: FolderEntry) {
        viewModelScope.launch {
            // Folders use their own id set, separate from the audio favorites.
            val isFavorite = uiState.value.favoriteFolderIds.contains(entry.path)

            if (isFavorite) {
                favoritesRepository.removeMusicFolder(entry.path)
            } else {
                val cfg = config
                val folder = FavoriteMusicFolder(
                    path = entry.path,
                    name = entry.name,
                    sourceId = cfg?.id,
                    sourceKind = cfg?.kind?.name
                )
                favoritesRepository.addMusicFolder(folder)
            }
        }
    }

    fun play(audio: AudioEntry) {
        // Does nothing before a source config is loaded.
        val cfg = config ?: return
        artworkJob?.cancel()
        // If the chosen path is not among the listed entries, startIndex is -1 and nothing plays.
        val (queue, startIndex) = buildPlayQueue(cfg, audio.path)
        if (queue.isNotEmpty() && startIndex >= 0) {
            val baseQueue = queue
            // Playback starts at once; the artwork arrives later by replacing the queue.
            playback.playFromList(baseQueue, startIndex)

            // Подгружаем артворк асинхронно, если трек не CUE
            val playingTrack = baseQueue[startIndex]
            // Only physical files have their tags read; CUE tracks keep whatever their Track
            // already holds.
            if (!playingTrack.isCueTrack) {
                artworkJob = viewModelScope.launch {
                    // Any failure while reading tags yields null, and the queue is then left as it
                    // is.
                    val artworkUri = runCatching {
                        metadataProvider.readTags(cfg, audio.path).artworkUri
                    }.getOrNull()

                    // Если нашли артворк, маленький апдейт очереди оригинальным Uri
                    if (artworkUri != null && isActive) {
                        val updatedTrack = baseQueue[startIndex].copy(artworkUri = artworkUri)
                        val updatedQueue = baseQueue.toMutableList()
                        updatedQueue[startIndex] = updatedTrack
                        // The queue is the same as before except for the playing track, which now
                        // carries artworkUri.
                        playback.replaceQueue(updatedQueue, startIndex)
                    }
                }
            }
        }
    }

    /**
     * Воспроизводит трек CUE файла, начиная очередь с него.
     */
    fun playCueTrack(track: ru.minevo.core.model.Track) {
        val cfg = config ?: return
        artworkJob?.cancel()
        val (queue, startIndex) = buildPlayQueue(cfg, track.id)
        if (queue.isNotEmpty() && startIndex >= 0) {
            playback.playFromList(queue, startIndex)
        }
    }

    /** Очередь = все аудио-файлы и виртуальные CUE в текущей папке; стартует с выбранного. */
    private fun buildPlayQueue(cfg: MusicSourceConfig, fileId: String): Pair<List<Track>, Int> {
        // Works on a snapshot of the shown entries, so the queue follows display order and skips
        // folders. For example, [Folder, File a, Cue t1, File b] with b chosen gives queue [a, t1,
        // b] and startIndex 2.
        val entries = base.value.entries.toList()
        if (entries.isEmpty()) return emptyList<Track>() to -1

        val queue = mutableListOf<Track>()
        var startIndex = -1

        entries.forEach {
            when (it) {
                is BrowserEntry.Folder -> {}
                is BrowserEntry.File -> {
                    val track = it.audio.toTrack(cfg)
                    // queue.size before add is the index this track will take.
                    if (it.audio.path == fileId) startIndex = queue.size
                    queue.add(track)
                }
                is BrowserEntry.CueFile -> {
                    if (it.track.id == fileId) startIndex = queue.size
                    queue.add(it.track)
                }
            }
        }

        return queue to startIndex
    }

    /**
     * Any exception becomes null, so a missing or unreadable cover never fails the listing.
     */
    private suspend fun loadArtworkBytes(cfg: MusicSourceConfig, artworkPath: String): ByteArray? =
        try {
            browser.readSmallFile(cfg, artworkPath)
        } catch (e: Exception) {
            null
        }

    /**
     * Without a config there is nothing to list.
     */
    private fun load(path: String?) {
        val cfg = config ?: return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Each navigation closes search before the listing arrives.
            base.update { it.copy(isLoading = true, query = "", isSearchActive = false) }
            // A null listing is handled below as an empty, loaded folder.
            val listing = browser.listFolder(cfg, path)
            // If there is no listing, the folder shows as loaded and empty. The title and canGoBack
            // keep their previous values.
            if (listing == null) {
                base.update {
                    it.copy(
                        currentPath = path,
                        sourceLoaded = true,
                        isLoading = false,
                        entries = emptyList(),
                        artworkBytes = null
                    )
                }
                return@launch
            }
            // Если в папке есть CUE-файлы — переработаем их и скроем аудио-файл
            val hasCueFiles = listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }
            // The integrator gets every file of the folder so it can match CUE sheets to their
            // audio.
            val cueResult = if (hasCueFiles) cueIntegrator.processCueFiles(cfg, listing.files) else null

            val entries = buildList {
                listing.folders.forEach { add(BrowserEntry.Folder(it)) }
                if (cueResult != null) {
                    // Скрываем физические аудио-файлы, которые используются в CUE
                    val hiddenPaths = cueResult.hiddenPhysicalPaths
                    listing.files.forEach { audio ->
                        val hiddenFromCue = audio.path in hiddenPaths
                        val isCueFile = audio.path.endsWith(".cue", ignoreCase = true)
                        if (!hiddenFromCue && !isCueFile) {
                            add(BrowserEntry.File(audio))
                        }
                    }
                    // Добавляем виртуальные CUE-треки
                    cueResult.virtualTracks.forEach { track ->
                        add(BrowserEntry.CueFile(track))
                    }
                } else {
                    // Обычный режим без CUE
                    listing.files.forEach { add(BrowserEntry.File(it)) }
                }
            }
            // The path and title come from the listing rather than the requested path. canGoBack
            // reflects listing.canGoUp, not the back stack.
            base.update {
                it.copy(
                    currentPath = listing.path,
                    title = listing.name,
                    sourceLoaded = true,
                    canGoBack = listing.canGoUp,
                    isLoading = false,
                    entries = entries,
                )
            }
            // Подтягиваем обложку папки байтами через readSmallFile.
            val artworkBytes = listing.artworkPath?.let { loadArtworkBytes(cfg, it) }
            base.update {
                it.copy(artworkBytes = artworkBytes)
            }
        }
    }
}
