/*
 * Browses a favourite music folder one level at a time and exposes a single screen state. The
 * folder comes from a configured source through the browser or from a DLNA device. Each call to
 * loadLevel resets the state and lists the level on the IO dispatcher. It then starts background
 * jobs that fill in header and subfolder artwork and, for non-DLNA sources, track artwork in
 * batches as rows scroll into view. A generation counter drops results from loads that have since
 * been replaced. A stack of FolderLevel entries records the way back for goUp, and uiState
 * overlays the playing track, the track artwork map and the subfolder cache on the base state.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.DlnaDevice
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.DlnaRepository
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.ui.player.PlaybackController

/**
 * Navigation arguments arrive through SavedStateHandle; the other dependencies are injected by
 * Hilt.
 */
@HiltViewModel
class MusicFolderContentsViewModel @Inject constructor(
    private val sourceRepository: MusicSourceRepository,
    internal val browser: MusicSourceBrowser,
    internal val metadataProvider: TrackMetadataProvider,
    internal val dlnaRepository: DlnaRepository,
    internal val folderArtworkResolver: FolderArtworkResolver,
    private val playback: PlaybackController,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Holds the artwork enrichment for the current level and is cancelled whenever another level
     * starts loading.
     */
    private var enrichmentJob: Job? = null
    /**
     * Incremented by each loadLevel; async work captures its value and skips writing if it
     * changed. For example, open A (generation 1) and then B (generation 2): when A's listing
     * returns, 1 != 2, so it is discarded.
     */
    @Volatile
    private var loadGeneration = 0
    /**
     * Number of entries in pendingTrackArtRows already handed to batches; it is the start index of
     * the next batch.
     */
    @Volatile
    private var trackArtDispatched = 0
    internal var trackArtJob: Job? = null

    /**
     * Blank sourceId or sourceKind become null, so the later elvis checks treat them as missing,
     * and a missing path or name becomes an empty string.
     */
    internal val folder = FavoriteMusicFolder(
        path       = savedStateHandle["path"] ?: "",
        name       = savedStateHandle["name"] ?: "",
        sourceId   = savedStateHandle.get<String>("sourceId")?.ifBlank { null },
        sourceKind = savedStateHandle.get<String>("sourceKind")?.ifBlank { null },
    )

    internal val cueIntegrator = CueIntegrator(browser, metadataProvider)

    /**
     * Listing state without the playback, track-art and subfolder-cache overlays that uiState
     * adds.
     */
    internal val base = MutableStateFlow(MusicFolderContentsUiState(folder.name))
    /**
     * Keyed by AudioEntry path, which is also the Track id given to File rows, so the UI can look
     * artwork up by track id.
     */
    internal val trackArtwork = MutableStateFlow<Map<String, Uri>>(emptyMap())
    /**
     * Never cleared by loadLevel, so subfolders resolved once, including those resolved to no
     * artwork, are skipped when a level is revisited.
     */
    internal val subfolderCache = MutableStateFlow<Map<String, FavoriteSubfolder>>(emptyMap())
    private val folderStack = ArrayDeque<FolderLevel>()
    private var currentLevel = FolderLevel(path = folder.path, title = folder.name)

    // Ограничивает параллельность фоновых DLNA-операций (поиск обложек подпапок),
    // чтобы они не мешали загрузке списка текущей папки.
    internal val dlnaIoLimit = Semaphore(permits = 4)

    /** Аудио-файлы уровня, для которых обложки треков подгружаются порциями по видимым строкам. */
    @Volatile
    private var pendingTrackArtRows: List<AudioEntry> = emptyList()

    /**
     * Filtering playback by currentTrack means other playback changes do not rebuild the state.
     * Each subfolder is replaced by its cached copy when one exists. WhileSubscribed(5_000) keeps
     * the upstream alive for five seconds after the last collector leaves.
     */
    val uiState: StateFlow<MusicFolderContentsUiState> = combine(
        base,
        playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack },
        trackArtwork,
        subfolderCache,
    ) { b, play, art, cache ->
        b.copy(
            playingId        = play.currentTrack?.id,
            artworkByTrackId = art,
            subfolders       = b.subfolders.map { cache[subfolderKey(it.path)] ?: it },
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MusicFolderContentsUiState(folder.name),
    )

    init {
        loadLevel()
    }

    /**
     * Reopening the current path is ignored so the stack gets no duplicate entry. The subfolder's
     * artwork is kept as a fallback header image for the new level.
     */
    fun openSubfolder(subfolder: FavoriteSubfolder) {
        if (subfolder.path == currentLevel.path) return
        folderStack.addLast(currentLevel)
        currentLevel = FolderLevel(
            path       = subfolder.path,
            title      = subfolder.name,
            artworkUri = subfolder.artworkUri,
        )
        loadLevel()
    }

    /** @return true если переход назад выполнен (был уровень выше). */
    fun goUp(): Boolean {
        // At the root there is nothing to pop, and false tells the caller to handle back
        // navigation itself.
        if (folderStack.isEmpty()) return false
        currentLevel = folderStack.removeLast()
        loadLevel()
        return true
    }

    /**
     * The whole row list becomes the queue, so playback carries on through the folder. An index
     * outside the rows is ignored, for example after a reload has cleared them.
     */
    fun playTrack(index: Int) {
        val list = base.value.rows
        if (index !in list.indices) return
        val tracks = list.map { it.track }
        playback.playFromList(tracks, index)
    }

    private fun loadLevel() {
        val level = currentLevel
        // The value captured here is what every async step of this load compares against.
        val generation = ++loadGeneration
        // Stops artwork work of the previous level so it cannot write into the new one.
        enrichmentJob?.cancel()
        trackArtJob?.cancel()
        pendingTrackArtRows = emptyList()
        trackArtDispatched = 0

        // Clears the old level immediately so stale rows and subfolders are not shown while the
        // new level loads.
        base.update {
            it.copy(
                title = level.title,
                isLoading = true,
                loadFailed = false,
                rows = emptyList(),
                subfolders = emptyList(),
                subfolderCount = 0,
                canGoUp = folderStack.isNotEmpty(),
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            var dlnaDevice: DlnaDevice? = null
            val loaded = when (folder.sourceKind) {
                "DLNA" -> {
                    // If the device with this UDN is not found, loaded stays null and the level is
                    // marked as failed.
                    dlnaDevice = folder.sourceId?.let { dlnaRepository.findDeviceByUdn(it) }
                    dlnaDevice?.let { loadDlnaLevel(level, it) }
                }
                else -> loadSourceLevel(level)
            }

            if (generation != loadGeneration) return@launch

            val rows = loaded?.rows.orEmpty()
            val subfolders = loaded?.subfolders.orEmpty()
            // Falls back to the artwork carried over from openSubfolder.
            val artwork = loaded?.artworkUri ?: level.artworkUri
            val totalSize = loaded?.totalSizeBytes ?: 0L

            base.update {
                it.copy(
                    rows = rows,
                    subfolders = subfolders,
                    subfolderCount = subfolders.size,
                    artworkUri = artwork,
                    totalSizeBytes = totalSize,
                    isLoading = false,
                    loadFailed = loaded == null,
                )
            }

            if (loaded != null) {
                // Обложки треков — лениво, по видимым строкам; для DLNA не загружаются.
                if (folder.sourceKind != "DLNA") withContext(Dispatchers.Main) {
                    if (generation != loadGeneration) return@withContext
                    // When the folder has its own artwork, track artwork is not collected at all;
                    // loadTrackArtBatch and onRowVisible also stop once the header has artwork.
                    pendingTrackArtRows = if (loaded.artworkUri == null) {
                        loaded.rows.filterIsInstance<MusicFolderTrackRow.File>().map { it.audio }
                    } else {
                        emptyList()
                    }
                    dispatchTrackArtBatch()
                }

                enrichmentJob = viewModelScope.launch(Dispatchers.IO) {
                    val device = dlnaDevice
                    // For DLNA, subfolder artwork is resolved first so the header step can reuse
                    // the cached results.
                    if (device != null) {
                        enrichDlnaSubfolderArtwork(device, loaded.subfolders)
                        enrichDlnaHeaderArtwork(loaded.subfolders, generation)
                    } else {
                        enrichHeaderArtwork(level, generation)
                        enrichSubfolders(loaded.subfolders)
                    }
                }
            }
        }
    }

    /**
     * Returns null if the source id, its config or the listing is missing, which the caller
     * reports as loadFailed.
     */
    private suspend fun loadSourceLevel(level: FolderLevel): LoadedFolder? {
        val sourceId = folder.sourceId ?: return null
        val config = sourceRepository.getById(sourceId) ?: return null
        val listing = browser.listFolder(config, level.path) ?: return null
        val kind = parseSourceKind(folder.sourceKind)
        // A single .cue file switches the whole folder to the CueIntegrator's virtual tracks, and
        // plain audio files are then not listed separately.
        val hasCue = listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }
        val audioFiles = listing.files.filter { it.format != AudioFormat.UNKNOWN }

        val rows = if (!hasCue) {
            // Artist and album use a dash placeholder and the duration is 0 until real metadata is
            // known.
            audioFiles.map { item ->
                MusicFolderTrackRow.File(
                    item,
                    Track(
                        item.path,
                        item.name,
                        "\u2014",
                        "\u2014",
                        0L,
                        Uri.parse(item.path),
                        null,
                        item.format,
                        kind,
                        sourceId,
                        item.path,
                    ),
                )
            }
        } else {
            cueIntegrator.processCueFiles(config, listing.files).virtualTracks
                .map { MusicFolderTrackRow.Cue(it) }
        }

        // Обложка самой папки.
        val folderArt = folderArtworkResolver.resolveOwn(config, level.path, listing)
        // The size counts the recognised audio files even when the rows come from cue sheets.
        val totalSize = audioFiles.sumOf { it.sizeBytes }

        val subfolders = listing.folders
            .map { FavoriteSubfolder(path = it.path, name = it.name) }
            .sortedBy { it.name.lowercase() }

        return LoadedFolder(rows, folderArt, totalSize, subfolders)
    }

    private suspend fun loadDlnaLevel(level: FolderLevel, device: DlnaDevice): LoadedFolder? {
        // For DLNA the level path is the content object id; the root level has no id, so it fails
        // to load.
        val objectId = level.path ?: return null
        val result = dlnaRepository.browse(device, objectId) ?: return null

        // Items use the Cue row variant, which carries only a Track, so they are never picked up
        // for track-art batching.
        val rows = result.items.map { item ->
            MusicFolderTrackRow.Cue(
                Track(
                    item.id,
                    item.title,
                    item.artist,
                    item.album,
                    item.durationMs,
                    Uri.parse(item.resUrl),
                    item.artworkUri?.let(Uri::parse),
                    item.audioFormat,
                    sourceId   = folder.sourceId,
                    sourcePath = item.resUrl,
                ),
            )
        }

        val subfolders = result.containers
            .map {
                FavoriteSubfolder(
                    path = it.id,
                    name = it.title,
                    // Обложка подпапки — только если сервер её отдал; недостающие добираются в фоне.
                    artworkUri = it.artworkUri?.let(Uri::parse),
                )
            }
            .sortedBy { it.name.lowercase() }

        // Обложка самой папки: уже переданная с уровнем, иначе первая из элементов,
        // иначе первая из контейнеров.
        val folderArt = level.artworkUri
            ?: result.items.firstNotNullOfOrNull { it.artworkUri?.let(Uri::parse) }
            ?: result.containers.firstNotNullOfOrNull { it.artworkUri?.let(Uri::parse) }

        // У DLNA размер папки не считается.
        return LoadedFolder(rows, folderArt, 0L, subfolders)
    }

    /** Обложки подпапок источника; результат кэшируется в [subfolderCache]. */
    internal suspend fun enrichSubfolders(
        subfolders: List<FavoriteSubfolder>,
    ) {
        val sourceId = folder.sourceId ?: return
        // Subfolders already in the cache are skipped.
        val pending = subfolders.filter {
            !subfolderCache.value.containsKey(subfolderKey(it.path))
        }
        if (pending.isEmpty()) return
        val config = sourceRepository.getById(sourceId) ?: return
        val updates = LinkedHashMap<String, FavoriteSubfolder>()
        // Resolves all pending subfolders concurrently and waits for every one. A failure in one
        // cancels the others and reaches the enrichment job.
        coroutineScope {
            pending.map { sub ->
                async {
                    sub.copy(artworkUri = folderArtworkResolver.resolve(config, sub.path))
                }
            }.awaitAll().forEach { updated ->
                updates[subfolderKey(updated.path)] = updated
            }
        }
        // Merges everything in one update. Subfolders that resolved to null artwork are cached
        // too, so they are not tried again.
        if (updates.isNotEmpty()) {
            subfolderCache.update { it + updates }
        }
    }

    /** Обложка заголовка через resolver папки, если её ещё нет. */
    internal suspend fun enrichHeaderArtwork(level: FolderLevel, generation: Int) {
        // Both the early return and the conditional update keep a header image that is already
        // present. The generation check keeps an earlier level from writing into a newer one.
        if (base.value.artworkUri != null) return
        val sourceId = folder.sourceId ?: return
        val config = sourceRepository.getById(sourceId) ?: return
        val folderArt = folderArtworkResolver.resolve(config, level.path)
        if (folderArt != null && generation == loadGeneration) {
            base.update { state ->
                if (state.artworkUri == null) state.copy(artworkUri = folderArt) else state
            }
        }
    }

    /**
     * Для подпапок DLNA без обложки (не более [MAX_DLNA_ART_BROWSE]) ищет обложку в их содержимом
     * и кэширует результат в [subfolderCache].
     */
    internal suspend fun enrichDlnaSubfolderArtwork(device: DlnaDevice, subfolders: List<FavoriteSubfolder>) {
        // Only subfolders without server artwork and without a cache entry are browsed, and at
        // most the first twelve of them.
        val need = subfolders
            .filter { it.artworkUri == null && !subfolderCache.value.containsKey(subfolderKey(it.path)) }
            .take(MAX_DLNA_ART_BROWSE)
        if (need.isEmpty()) return
        coroutineScope {
            need.map { sub ->
                async(Dispatchers.IO) {
                    // dlnaIoLimit ограничивает параллельность фоновых DLNA-операций VM.
                    dlnaIoLimit.withPermit {
                        // Uses the artwork of the first item inside the subfolder, otherwise of
                        // the first nested container. A failed browse caches the subfolder without
                        // artwork.
                        val result = dlnaRepository.browse(device, sub.path)
                        val art = result?.items?.firstNotNullOfOrNull { it.artworkUri }
                            ?: result?.containers?.firstNotNullOfOrNull { it.artworkUri }
                        sub.copy(artworkUri = art?.let(Uri::parse))
                    }
                }
            }.awaitAll().forEach { updated ->
                subfolderCache.update { it + (subfolderKey(updated.path) to updated) }
            }
        }
    }

    /**
     * Заголовок DLNA-папки без обложки получает первую найденную обложку среди первых
     * [MAX_DLNA_ART_BROWSE] подпапок (с учётом уже закэшированных).
     */
    internal suspend fun enrichDlnaHeaderArtwork(subfolders: List<FavoriteSubfolder>, generation: Int) {
        // Checks the first twelve subfolders in list order, preferring the cached copy, and stops
        // at the first one with artwork.
        if (base.value.artworkUri != null) return
        for (sub in subfolders.take(MAX_DLNA_ART_BROWSE)) {
            val art = subfolderCache.value[subfolderKey(sub.path)]?.artworkUri ?: sub.artworkUri
            if (art != null) {
                if (generation == loadGeneration) {
                    base.update { state ->
                        if (state.artworkUri == null) state.copy(artworkUri = art) else state
                    }
                }
                return
            }
        }
    }

    fun onRowVisible(index: Int) {
        if (folder.sourceKind == "DLNA") return
        if (base.value.artworkUri != null) return
        if (pendingTrackArtRows.isEmpty()) return
        // Asks for the next batch once the visible index comes within 20 of the dispatched count.
        // For example, with 50 dispatched, row 30 gives 30 >= 30. If the previous batch is still
        // running nothing starts, and a later visible row retries.
        if (index >= trackArtDispatched - TRACK_ART_PREFETCH) {
            dispatchTrackArtBatch()
        }
    }

    /** Запускает загрузку обложек следующей порции треков, если предыдущая уже завершена. */
    private fun dispatchTrackArtBatch() {
        val pending = pendingTrackArtRows
        if (pending.isEmpty()) return
        // Batches run one at a time.
        if (trackArtJob?.isActive == true) return
        if (trackArtDispatched >= pending.size) return
        val start = trackArtDispatched
        // For 120 pending rows the batches are 0..50, 50..100 and 100..120.
        val end = minOf(start + TRACK_ART_BATCH, pending.size)
        // Advanced before launching, so a repeated call cannot dispatch the same range twice.
        trackArtDispatched = end
        trackArtJob = viewModelScope.launch(Dispatchers.IO) {
            loadTrackArtBatch(pending.subList(start, end))
        }
    }

    /**
     * Fetches artwork for the batch concurrently, keeps only non-null results and publishes them
     * in one update.
     */
    internal suspend fun loadTrackArtBatch(batch: List<AudioEntry>) {
        if (base.value.artworkUri != null) return
        val sourceId = folder.sourceId ?: return
        val config = sourceRepository.getById(sourceId) ?: return
        val results = LinkedHashMap<String, Uri>()
        coroutineScope {
            batch.map { entry ->
                async { entry.path to metadataProvider.getArtworkUri(config, entry) }
            }.awaitAll().forEach { (path, uri) ->
                if (uri != null) results[path] = uri
            }
        }
        if (results.isNotEmpty()) {
            trackArtwork.update { it + results }
        }
    }

    /**
     * A null or unrecognised kind name falls back to SAF.
     */
    private fun parseSourceKind(kind: String?): MusicSourceKind =
        try {
            kind?.let { MusicSourceKind.valueOf(it) } ?: MusicSourceKind.SAF
        } catch (e: Exception) {
            MusicSourceKind.SAF
        }

    /**
     * Includes the source id so cache keys stay distinct per source; a null path becomes the text
     * null in the key.
     */
    internal fun subfolderKey(path: String?): String = "${folder.sourceId}|$path"

    companion object {
        /**
         * Limit on DLNA subfolders browsed or checked for artwork per level.
         */
        private const val MAX_DLNA_ART_BROWSE = 12
        /**
         * Track-art batch size and the distance ahead of the last dispatched row at which the next
         * batch is requested.
         */
        private const val TRACK_ART_BATCH = 50
        private const val TRACK_ART_PREFETCH = 20
    }
}
