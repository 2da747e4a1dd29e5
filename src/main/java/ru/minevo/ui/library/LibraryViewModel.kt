/*
 * Keeps the state of a music library rooted in one SAF tree. It restores that state from a JSON
 * cache file or rescans the tree, builds a folder hierarchy with per-subtree track counts and
 * artwork, and serves a folder browser with back navigation. A mutable base state is combined with
 * the current playback track, favorite track ids, favorite disc ids and favorite folder ids into
 * uiState. Scans and folder loads publish plain file-based tracks first, then read tags in the
 * background, publish partial lists after every 25 enriched tracks, and finish with a list sorted
 * by the current mode. scanJob and folderJob are each cancelled before a new one starts, so only
 * the latest scan and the latest folder load keep publishing.
 */
package ru.minevo.ui.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.cue.CueProcessingResult
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.repository.toTrack
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController

/**
 * Hilt supplies every constructor dependency. All mutation goes through base, and the UI observes
 * only the derived uiState. The library's own source row always uses the fixed id LIBRARY_SAF_ID,
 * while a second, ordinary SAF source may point at the same tree.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    internal val app: Application,
    internal val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider,
    internal val settings: AudioSettingsRepository,
    private val sourceRepository: MusicSourceRepository,
    private val playback: PlaybackController,
    internal val favoritesRepository: FavoritesRepository
) : ViewModel() {

    /**
     * Holds constants shared by scanning, caching and folder listing.
     */
    companion object {
        /**
         * Version number of the cache format. restoreFromCache only restores a cache whose version
         * field equals 2; any other cache file is deleted and the tree is rescanned.
         */
        private const val CACHE_VERSION = 2
        /**
         * Size of the progress batches used while tags are read: after every 25 enriched tracks,
         * the partial list is pushed into the state.
         */
        private const val ENRICH_BATCH = 25
        // A fixed id makes every upsert replace the same library source.
        const val LIBRARY_SAF_ID = "__library_saf__"

        /** Сортировка папок: по имени, затем по имени родителя, затем по пути. */
        private val FOLDER_COMPARATOR: Comparator<LibraryFolder> = compareBy(
            { it.name.lowercase(Locale.ROOT) },
            { it.parentName?.lowercase(Locale.ROOT) },
            { it.path }
        )
    }

    /**
     * The running full-tree scan. scanTree cancels the previous scan before launching, and
     * clearSource cancels it, so two scans never publish tracks at once.
     */
    internal var scanJob: Job? = null

    /**
     * The running folder-level load. loadFolderLevel cancels the previous one, so rapidly opening
     * folders leaves only the last folder's tracks in the state.
     */
    private var folderJob: Job? = null

    /**
     * State without favorites or the current track. uiState adds those, so every update here is
     * re-emitted through the combine.
     */
    internal val base = MutableStateFlow(LibraryUiState())
    /**
     * Turns the cue sheets of a folder into virtual tracks and reports which physical files those
     * sheets cover, so that loadFolderLevel can hide them.
     */
    internal val cueIntegrator = CueIntegrator(browser, metadataProvider)

    /**
     * Disc ids marked as favorites. This is one of the five inputs of the uiState combine, so
     * changing it re-emits uiState.
     */
    internal val _favoriteDiscIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Folder browser ────────────────────────────────────────────────────

    /** Данные папок библиотеки (flat folder list, as restored from the cache). */
    @Volatile internal var folderData: List<FolderData> = emptyList()

    /** Папки по пути. */
    @Volatile private var folderInfo: Map<String, LibraryFolder> = emptyMap()

    /** parentPath → дочерние папки; the null key holds the top-level folders. */
    @Volatile private var childrenMap: Map<String?, List<LibraryFolder>> = emptyMap()

    /**
     * Paths of previously opened folders; null stands for the library root. openFolder pushes and
     * folderBack pops. scanTree and clearSource clear it because the tree may have changed.
     */
    internal val folderStack = ArrayDeque<String?>()

    /**
     * Listings keyed by folder path (null for the root). loadFolderLevel uses an entry here before
     * asking the source; clearSource empties the map so that no stale listing survives a source
     * change.
     */
    @Volatile internal var folderListings: Map<String?, FolderListing> = emptyMap()

    /**
     * A single Gson instance for reading and writing library_cache.json.
     */
    internal val cacheGson = Gson()

    /**
     * Playback state is narrowed to current-track changes, so other playback updates do not
     * rebuild the lists. Upstream stays collected for 5 s after the last subscriber leaves.
     */
    val uiState: StateFlow<LibraryUiState> = combine(
        base,
        playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack },
        favoritesRepository.getFavoriteTrackIds(),
        _favoriteDiscIds,
        favoritesRepository.getFavoriteMusicFolderIds()
    ) { baseState, playbackState, favoriteIds, favoriteDiscs, favoriteMusicFolders ->
        combineLibraryUiState(baseState, playbackState, favoriteIds, favoriteDiscs, favoriteMusicFolders)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LibraryUiState(false))

    /**
     * restoreFromCache is launched before the settings and source collectors, so the saved tree
     * and cache are checked as soon as the view model exists.
     */
    init {
        restoreFromCache()
        viewModelScope.launch {
            // Each emitted sort mode is handed to SortModeCollector for this view model.
            settings.librarySortMode.collect(SortModeCollector(this@LibraryViewModel))
        }
        viewModelScope.launch {
            // Mirrors the persisted autoplay flag into base; toggleFolderAutoplay relies on this
            // to see the new value.
            settings.folderAutoplayEnabled.collect { enabled ->
                base.update { it.copy(folderAutoplay = enabled) }
            }
        }
        viewModelScope.launch {
            // The internal library source is excluded, so the source picker only offers
            // user-visible sources.
            sourceRepository.sources.collect { sources ->
                val available = sources.filter { it.id != LIBRARY_SAF_ID }
                // An empty selection defaults to every available source, and the result is always
                // intersected with what exists. Example: selected {a,b} with available {b,c} gives
                // {b}; an empty selection with available {b,c} gives {b,c}.
                base.update {
                    it.copy(
                        availableSources = available,
                        activeSourceId = it.activeSourceId,
                        hasMultipleSources = available.size > 1,
                        selectedSourceIds = it.selectedSourceIds
                            .ifEmpty { available.map { source -> source.id }.toSet() }
                            .intersect(available.map { source -> source.id }.toSet())
                    )
                }
                // The raw list, including the internal library source, is forwarded to
                // SourcesCollector after base is updated.
                SourcesCollector(this@LibraryViewModel).emit(sources)
            }
        }
    }

    /**
     * Only stores the text. The filtered list used by playTrack lives in base.value.filtered.
     */
    fun onQueryChanged(q: String) {
        base.update { it.copy(query = q) }
    }

    /**
     * Only persists the mode; this function never writes base itself.
     */
    fun setSortMode(mode: LibrarySortMode) {
        viewModelScope.launch { settings.setLibrarySortMode(mode) }
    }

    /**
     * The flag is inverted from the current state and written to settings. The init collector then
     * copies the stored value back into base.
     */
    fun toggleFolderAutoplay() {
        viewModelScope.launch {
            settings.setFolderAutoplayEnabled(!base.value.folderAutoplay)
        }
    }

    /**
     * The index refers to the filtered list the UI shows, not to all tracks. An index outside that
     * list is ignored silently.
     */
    fun playTrack(index: Int) {
        val list = base.value.filtered
        if (index !in list.indices) return
        playback.playFromList(list, index)
    }

    /**
     * Same as playTrack but for the open folder, passing the autoplay flag so playback can
     * continue through the folder.
     */
    fun playFolderTrack(index: Int) {
        val list = base.value.folderTracks
        if (index !in list.indices) return
        playback.playFromList(list, index, base.value.folderAutoplay)
    }

    /** Открывает папку, запоминая текущую в стеке. */
    fun openFolder(path: String) {
        // Reopening the folder that is already shown does not push a duplicate entry, so one back
        // step leaves it.
        val current = base.value.folderPath
        if (path != current) folderStack.addLast(current)
        loadFolderLevel(path)
    }

    /** Возврат к предыдущей папке. Возвращает false, если стек пуст. */
    fun folderBack(): Boolean {
        // An empty stack means the root is already shown. Returning false lets the caller handle
        // back itself.
        if (folderStack.isEmpty()) return false
        loadFolderLevel(folderStack.removeLast())
        return true
    }

    // Folder-level loading: reads the hidden paths, loads the folder listing, filters files,
    // applies cue handling, reads tags while publishing progress in batches and finally
    // publishes the sorted tracks to the state.
    private fun loadFolderLevel(path: String?) {
        // Without a tree uri there is no source, so nothing loads and the state is left untouched.
        val config = currentConfig() ?: return

        // Cancelling first prevents an older folder's enrichment from overwriting the tracks of
        // the folder opened now.
        folderJob?.cancel()
        folderJob = viewModelScope.launch {
            // Hidden paths are read once per load; hiding a track later takes effect on the next
            // load.
            val hiddenPaths = settings.hiddenLibraryTrackPaths.first()

            // Tracks are cleared and loading is shown before the listing is fetched. The title is
            // looked up in folderInfo and stays null for the root.
            base.update {
                it.copy(
                    folderTracks = emptyList(),
                    folderPath = path,
                    folderTitle = path?.let { p -> folderInfo[p]?.name },
                    folderLoading = true,
                )
            }

            // Child folders come from childrenMap built by finalizeFolders, keyed by parent path;
            // the null key gives the top level.
            base.update {
                it.copy(
                    folderChildren = childrenMap[path].orEmpty(),
                )
            }

            // A known listing is reused. Otherwise FolderListingLoader loads it on the IO
            // dispatcher.
            val listing = folderListings[path]
                ?: withContext(Dispatchers.IO) {
                    FolderListingLoader(this@LibraryViewModel, config, path).load()
                }
            // A missing listing behaves like an empty folder.
            val files = (listing?.files ?: emptyList()).filter { it.path !in hiddenPaths }
            // After finalizeFolders this artwork may come from a subfolder. It is used as the
            // fallback for every track in the folder.
            val folderArtwork = path?.let { folderInfo[it]?.artworkUri }

            // Cue processing runs only when at least one .cue file is present in the folder.
            val cueResult = if (files.any { it.path.endsWith(".cue", ignoreCase = true) }) {
                cueIntegrator.processCueFiles(config, files, folderArtwork)
            } else null

            // With cue sheets, the physical files they cover and the .cue files themselves are
            // dropped, and the virtual tracks are appended after the remaining files.
            val normalTracks = if (cueResult != null) {
                files.filter { it.path !in cueResult.hiddenPhysicalPaths && !it.path.endsWith(".cue", ignoreCase = true) }
                    .map { it.toTrack(config).copy(artworkUri = folderArtwork) }
            } else files.map { it.toTrack(config).copy(artworkUri = folderArtwork) }

            val allTracks = normalTracks + (cueResult?.virtualTracks ?: emptyList())

            // Unenriched tracks are published at once so the list appears before any tag is read.
            base.update {
                it.copy(folderTracks = allTracks, folderLoading = false)
            }

            val mutableTracks = allTracks.toMutableList()
            val cachedTracksByPath = base.value.folderTracks.associateBy { it.sourcePath }
            val filesByPath = files.associateBy { it.path }
            // Counts tracks updated since the last partial publish.
            var pendingEmits = 0
            for (index in mutableTracks.indices) {
                // Lets a newer loadFolderLevel or clearSource stop this loop between files.
                coroutineContext.ensureActive()
                val track = mutableTracks[index]
                // Virtual cue tracks keep the data from the cue sheet and are never passed to
                // readTags.
                if (track.isCueTrack) continue
                // A track whose path is not among this folder's files is left as built.
                val file = filesByPath[track.sourcePath] ?: continue
                val cached = cachedTracksByPath[track.sourcePath]
                // An existing track is kept, with the folder artwork as fallback, when it has a
                // positive duration or a title other than the file name. Otherwise the tags are
                // read.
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
                // A track that fails tag reading leaves through the continue above, so only
                // updated tracks count toward a batch.
                pendingEmits += 1
                // With 60 updated tracks, partial lists are published at 25 and 50; the last 10
                // arrive with the final sorted list. toList publishes a snapshot rather than the
                // list that keeps changing.
                if (pendingEmits >= 25) {
                    base.update { it.copy(folderTracks = mutableTracks.toList()) }
                    pendingEmits = 0
                }
            }

            // This check stops a load that was cancelled during the last tag read from replacing a
            // newer folder's tracks.
            coroutineContext.ensureActive()
            // The final list is sorted by the sort mode current at this moment; the partial lists
            // stay in folder order.
            base.update {
                it.copy(
                    folderTracks = sortTracks(mutableTracks, base.value.sortMode),
                )
            }
        }
    }

    /**
     * Null when no tree is set. The display name falls back to the library_title string when no
     * source name is known.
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

    /**
     * Without a library source nothing happens. Otherwise the toggle is delegated to
     * toggleTrackFavoriteState.
     */
    fun toggleTrackFavorite(track: Track) {
        viewModelScope.launch {
            currentConfig() ?: return@launch
            toggleTrackFavoriteState(track)
        }
    }

    /**
     * Folders are favorited by their path. Whether to add or remove is decided from the
     * favoriteFolderIds in uiState at the moment of the call.
     */
    fun toggleFolderFavorite(folder: LibraryFolder) {
        viewModelScope.launch {
            val isFav = uiState.value.favoriteFolderIds.contains(folder.path)
            if (isFav) {
                favoritesRepository.removeMusicFolder(folder.path)
            } else {
                // The record always carries the library's fixed source id and the kind "SAF",
                // tying the favorite to the library tree.
                favoritesRepository.addMusicFolder(
                    FavoriteMusicFolder(
                        path = folder.path,
                        name = folder.name,
                        sourceId = "__library_saf__",
                        sourceKind = "SAF",
                    )
                )
            }
        }
    }

    /**
     * Re-reads the saved tree and rescans without using the cache file.
     */
    fun reload() {
        load()
    }

    /**
     * A track without a source path cannot be hidden and is ignored.
     */
    fun removeTrack(track: Track) {
        val path = track.sourcePath ?: return
        viewModelScope.launch {
            // The path is added to the hidden set first, so the rescan below already excludes it.
            settings.addHiddenLibraryTrackPath(path)
            val treeUri = base.value.treeUri ?: return@launch
            // scanTree only launches its job, so the confirmation below appears while the rescan
            // is still running.
            scanTree(treeUri)
            base.update {
                it.copy(
                    message = app.getString(ru.minevo.ui.R.string.library_track_removed),
                )
            }
        }
    }

    fun addSafSource(treeUri: Uri?) {
        // A null uri, as when the picker was cancelled, is ignored.
        if (treeUri == null) return
        viewModelScope.launch {
            try {
                // Without a persisted read grant the tree would be unreadable after a restart. On
                // SecurityException a message is shown and nothing is stored.
                app.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (e: SecurityException) {
                android.util.Log.w("LibraryVM", "SAF permission denied: ${e.message}")
                base.update {
                    it.copy(
                        message = app.getString(ru.minevo.ui.R.string.saf_permission_denied),
                    )
                }
                return@launch
            }
            android.util.Log.d("LibraryVM", "SAF source selected: $treeUri")
            // Hidden paths are cleared because they belonged to the previously chosen tree.
            settings.setLibraryTreeUri(treeUri.toString())
            settings.clearHiddenLibraryTrackPaths()
            
            // Because the id is fixed, this upsert replaces any earlier library source row.
            val config = MusicSourceConfig.Saf(
                id = "__library_saf__",
                displayName = guessSafName(treeUri),
                treeUri = treeUri.toString(),
            )
            sourceRepository.upsert(config)
            
            // Also register the tree as a regular source unless another source already points at it
            val existingSources = sourceRepository.sources
                .first()
                .filterIsInstance<MusicSourceConfig.Saf>()
            // Another SAF source already pointing at this tree prevents a duplicate. Choosing the
            // same tree twice therefore adds the regular source only once, with a random UUID id.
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
            
            // The source is marked as present and loading before the scan, so the UI leaves the
            // source-picker screen at once.
            base.update {
                it.copy(
                    treeUri = treeUri.toString(),
                    needsSource = false,
                    sourceName = config.displayName,
                    isLoading = true,
                )
            }
            // Starts a full scan of the new tree, cancelling any scan of the old one.
            scanTree(treeUri.toString())
        }
    }

    /**
     * Removes the library root: SAF uri permission, persisted tree, hidden list,
     * internal library source row, the matching SAF source, and this viewModel state.
     */
    fun clearSource() {
        // The permission, settings and source rows are removed first, then jobs are cancelled and
        // the cache and state are reset.
        viewModelScope.launch {
            val treeUri = base.value.treeUri
            if (treeUri != null) {
                // A failure to release the grant, for example when it is already gone, is ignored
                // so the rest of the cleanup still runs.
                runCatching {
                    app.contentResolver.releasePersistableUriPermission(
                        Uri.parse(treeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
            settings.setLibraryTreeUri(null)
            settings.clearHiddenLibraryTrackPaths()
            sourceRepository.delete(LIBRARY_SAF_ID)
            // This looks up the regular SAF source that points at the same tree as the library, so
            // both rows are removed together.
            val stored = sourceRepository.sources.first()
                .filterIsInstance<MusicSourceConfig.Saf>()
                .firstOrNull { it.treeUri == treeUri && it.id != LIBRARY_SAF_ID }
                ?.id
            if (stored != null) sourceRepository.delete(stored)

            // Cancelling both jobs before the reset keeps a running scan or folder load from
            // refilling the state afterwards.
            scanJob?.cancel()
            folderJob?.cancel()
            deleteCacheFile()
            folderStack.clear()
            folderListings = emptyMap()
            // needsSource = true brings the UI back to choosing a tree; folder and track lists are
            // emptied.
            base.update {
                it.copy(
                    folderChildren = emptyList(),
                    tracks = emptyList(),
                    folderTracks = emptyList(),
                    folderPath = null,
                    treeUri = null,
                    sourceName = null,
                    needsSource = true,
                    isLoading = false,
                )
            }
        }
    }

    /**
     * Messages are one-shot: the UI calls this after showing one so it is not shown again.
     */
    fun consumeMessage() {
        base.update {
            it.copy(message = null)
        }
    }

    // ---- Persistent library cache (JSON in cacheDir) ----

    internal fun getCacheFile() = File(app.cacheDir, "library_cache.json")

    /**
     * A missing file yields null. A file that cannot be read or parsed is deleted and also yields
     * null, so the next start rescans the tree.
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

    /**
     * Writing is delegated to CacheSaver, which receives this view model together with the tracks
     * and folders.
     */
    private suspend fun saveCacheFile(
        tracks: List<Track>,
        folders: List<FolderData>,
    ) {
        CacheSaver(tracks, folders, this).save()
    }

    internal fun deleteCacheFile() {
        getCacheFile().delete()
    }

    /**
     * Order on start: saved uri, persisted permission, library source upsert, then either a cache
     * restore or a full rescan.
     */
    private fun restoreFromCache() {
        viewModelScope.launch {
            val savedUri = settings.libraryTreeUri.first()
            // No saved tree means the user has to pick one; loading stops here.
            if (savedUri.isNullOrBlank()) {
                base.update { it.copy(isLoading = false, needsSource = true) }
                return@launch
            }
            // A grant that has been revoked makes the saved tree useless, so the uri and the cache
            // are dropped and a new tree is requested.
            if (!hasPersistablePermission(Uri.parse(savedUri))) {
                Log.w("LibraryVM", "SAF permission lost for $savedUri, clearing")
                settings.setLibraryTreeUri(null)
                deleteCacheFile()
                base.update { it.copy(isLoading = false, needsSource = true) }
                return@launch
            }
            val sourceName = guessSafName(Uri.parse(savedUri))
            val config = MusicSourceConfig.Saf(
                id = LIBRARY_SAF_ID, displayName = sourceName, treeUri = savedUri,
            )
            // The library source row is written before tracks appear, so it exists for anything
            // that resolves the source id.
            sourceRepository.upsert(config)
            val cache = readCacheFile()
            val hiddenPaths = settings.hiddenLibraryTrackPaths.first()
            // The cache is only trusted when its version is 2 and no track paths are hidden.
            // Otherwise an existing cache file is deleted and a rescan starts.
            if (cache != null && cache.version == 2 && hiddenPaths.isEmpty()) {
                // Cache is current and nothing is hidden: restore folders and tracks from it
                val data = cache.folders.map { f ->
                    FolderData(f.path, f.name, f.parentPath, f.trackCount,
                        f.artworkUri?.let { runCatching { Uri.parse(it) }.getOrNull() })
                }
                // Empty cached folder data leaves folderData and the folder maps as they were.
                if (data.isNotEmpty()) {
                    folderData = data
                    finalizeFolders(data)
                }

                // Cached tracks are published as stored, already enriched and sorted when the last
                // scan completed.
                val tracks = cache.tracks.map { it.toTrack() }
                val treeUri = Uri.parse(savedUri)
                val sourceName = guessSafName(treeUri)
                // folderChildren reads childrenMap, so this update must follow finalizeFolders.
                base.update {
                    it.copy(
                        isLoading = false, tracks = tracks,
                        folderChildren = childrenMap[null] ?: emptyList(),
                        needsSource = false, sourceName = sourceName, treeUri = savedUri,
                    )
                }
                // Opens the root level. folderListings is empty after a restore, so the root
                // listing is loaded from the source.
                loadFolderLevel(null)
            } else {
                // A stale or unusable cache is removed before the rescan replaces it.
                if (cache != null) deleteCacheFile()
                val treeUri = Uri.parse(savedUri)
                val sourceName = guessSafName(treeUri)
                base.update {
                    it.copy(isLoading = false, needsSource = false, sourceName = sourceName, treeUri = savedUri)
                }
                // Runs when the cache is missing, outdated or cannot be trusted because of hidden
                // paths.
                scanTree(savedUri)
            }
        }
    }

    /**
     * Same checks as restoreFromCache, but always rescans and never reads the cache.
     */
    private fun load() {
        viewModelScope.launch {
            val savedUri = settings.libraryTreeUri.first()
            if (savedUri.isNullOrBlank()) {
                base.update { it.copy(isLoading = false, needsSource = true) }
                return@launch
            }
            val treeUri = Uri.parse(savedUri)
            if (!hasPersistablePermission(treeUri)) {
                Log.w("LibraryVM", "SAF permission lost for $savedUri, clearing")
                settings.setLibraryTreeUri(null)
                deleteCacheFile()
                base.update { it.copy(isLoading = false, needsSource = true) }
                return@launch
            }
            base.update { it.copy(needsSource = false, sourceName = guessSafName(Uri.parse(savedUri)), treeUri = savedUri) }
            // Falls back to the library_title string when no source name is known.
            val sourceNameEffective = base.value.sourceName ?: app.getString(R.string.library_title)
            val config = MusicSourceConfig.Saf(id = LIBRARY_SAF_ID, displayName = sourceNameEffective, treeUri = savedUri)
            sourceRepository.upsert(config)
            scanTree(savedUri)
        }
    }

    /**
     * Only an exact uri match with read permission counts; a grant on another uri does not.
     */
    private fun hasPersistablePermission(uri: Uri): Boolean {
        val resolver = app.contentResolver
        return resolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission
        }
    }

    // ── Сканирование ──────────────────────────────────────────────────────────

    /**
     * Сканирует дерево SAF по URI дерева.
     * Первоначально возвращает все треки на обработку; их метаданные затем обогащаются в фоновом режиме.
     * Файлы CUE обрабатываются и генерируют соответствующие предопределённые треки.
     */
    fun scanTree(treeUri: String) {
        // Cancelling the previous scan keeps two scans from interleaving their track updates.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // The stack is cleared because the rebuilt tree may no longer contain the stacked
            // paths; folderPath itself is kept and reloaded below.
            folderStack.clear()
            // Lists are emptied and search is turned off while the tree is scanned again.
            base.update {
                it.copy(
                    isLoading = true,
                    tracks = emptyList(),
                    folderTracks = emptyList(),
                    folderChildren = emptyList(),
                    isSearchActive = false,
                )
            }

            val libLabel = base.value.sourceName ?: app.getString(R.string.library_title)
            val config = MusicSourceConfig.Saf(
                id = "__library_saf__",
                displayName = libLabel,
                treeUri = treeUri,
            )
            // Hidden paths are read once and passed to the scan, so files hidden later need
            // another scan.
            val hidden = settings.hiddenLibraryTrackPaths.first()
            try {
                // Поэтапное сканирование: сначала перечисляем все файлы. Только затем читаем метаданные.
                val result = withContext(Dispatchers.IO) {
                    // Listing and cue handling run on the IO dispatcher through scanTreeResult;
                    // tags are read afterwards, below.
                    scanTreeResult(config, hidden)
                }
                val files = result.files
                val folders = result.folders
                val cueResult = result.cueResult
                // With no files, the folder list is still cached, so the folder structure survives
                // a restart.
                if (files.isEmpty()) {
                    base.update { it.copy(isLoading = false) }
                    saveCacheFile(emptyList(), folders)
                    return@launch
                }

                // Строим треки — UI покажет элементы сразу
                val initialTracks = if (cueResult == null) {
                    // Without cue sheets every file becomes a plain track.
                    files.map { file -> file.toTrack(config) }
                } else {
                    // With cue sheets, covered physical files and .cue files are hidden and the
                    // virtual tracks are appended at the end.
                    val visible = files.filter { it.path !in cueResult.hiddenPhysicalPaths && !it.path.endsWith(".cue", ignoreCase = true) }
                    visible.map { file -> file.toTrack(config) } + cueResult.virtualTracks
                }

                // Tracks appear unsorted and unenriched at once; loading ends before tag reading
                // starts.
                base.update { it.copy(tracks = initialTracks, isLoading = false) }
                // Caching before enrichment means a restart during enrichment still restores the
                // file list.
                saveCacheFile(initialTracks, folders)
                // Reloads the folder that was open so the folder view reflects the new scan.
                loadFolderLevel(base.value.folderPath)

                // Фон: анотация метаданных batch-ами. Копируем список в индексированный массив
                // для частых обновлений — исходный val initialTracks уже был опубликован в state.
                val workingList = initialTracks.toMutableList()
                // Maps source paths back to file entries; a track whose path is missing here is
                // skipped.
                val fileMap = files.associateBy { entry -> entry.path }

                var batchCount = 0
                for (i in workingList.indices) {
                    // Lets a new scan or clearSource stop enrichment between files.
                    coroutineContext.ensureActive()
                    val track = workingList[i]
                    // Virtual cue tracks keep their cue-sheet data.
                    if (track.isCueTrack) continue
                    val entry = fileMap[track.sourcePath] ?: continue

                    // Ошибка чтения тегов одного файла не прерывает обогащение
                    val tags = try {
                        metadataProvider.readTags(config, entry.path)
                    } catch (e: Exception) {
                        continue
                    }

                    // Unlike the folder view, the artwork here comes only from the tags, with no
                    // folder fallback.
                    workingList[i] = track.copy(
                        title = tags.title,
                        artist = tags.artist,
                        album = tags.album,
                        durationMs = tags.durationMs,
                        artworkUri = tags.artworkUri,
                    )

                    // Example: 60 enriched tracks publish partial lists at 25 and 50; the
                    // remaining 10 come with the sorted final list.
                    if (++batchCount >= 25) {
                        batchCount = 0
                        base.update { it.copy(tracks = workingList.toList()) }
                    }
                }

                // По завершении — финальное состояние с сортировкой
                val sorted = sortTracks(workingList, base.value.sortMode)
                base.update { it.copy(tracks = sorted) }
                // The cache receives workingList in scan order, not the sorted list.
                saveCacheFile(workingList, folders)
                Log.d("LibraryVM", "scanTree: enrichment complete")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("LibraryVM", "scanTree failed", e)
                base.update {
                    it.copy(
                        isLoading = false,
                        message = app.getString(R.string.library_scan_error, e.message ?: ""),
                    )
                }
            }
        }
    }

    // region Scan

    internal class TreeWalk(
        val listings: Map<String?, FolderListing>,
        val drafts: List<FolderDraft>,
        val files: List<AudioEntry>,
    )

    /**
     * Walks the whole folder tree of a SAF source breadth-first, starting at the root
     * (null path), and collects every folder listing, a draft for every sub-folder and
     * all audio files found. Folders whose listing comes back null are logged and skipped.
     */
    internal suspend fun walkTree(config: MusicSourceConfig.Saf): TreeWalk {
        val listings = HashMap<String?, FolderListing>()
        val folders = mutableListOf<FolderDraft>()
        val allFiles = mutableListOf<AudioEntry>()
        val queue = ArrayDeque<String?>()
        /**
         * Null is the root, so the walk starts at the top of the tree.
         */
        queue.add(null)

        while (queue.isNotEmpty()) {
            coroutineContext.ensureActive()
            // Taking from the front while adding to the back gives breadth-first order: all
            // top-level folders come before their children.
            val relativePath = queue.removeFirst()
            val listing = browser.listFolder(config, relativePath)
            // A folder that cannot be listed is skipped, together with its whole subtree, because
            // its children are never queued.
            if (listing == null) {
                Log.w("LibraryVM", "listFolder returned null for path=$relativePath")
                continue
            }
            Log.d("LibraryVM", "listFolder path=$relativePath folders=${listing.folders.size} files=${listing.files.size}")
            listings[relativePath] = listing
            for (child in listing.folders) {
                // The draft's parent is the folder being listed; for top-level folders that is
                // null. The root itself gets no draft.
                folders += FolderDraft(child.path, child.name, relativePath)
                queue.addLast(child.path)
            }
            allFiles += listing.files
        }
        return TreeWalk(listings, folders, allFiles)
    }

    // endregion

    internal suspend fun buildFolderData(
        config: MusicSourceConfig.Saf,
        walk: TreeWalk,
        cueResult: CueProcessingResult?,
        hiddenPaths: Set<String>
    ): List<FolderData> {
        // Paths of physical files covered by cue sheets; empty when there was no cue processing.
        val cueHiddenPhysicalPaths = cueResult?.hiddenPhysicalPaths ?: emptySet()

        // Build per-folder virtual track counts
        val virtualCountByFolder: Map<String?, Int> = if (cueResult == null) {
            emptyMap()
        } else {
            // Map each visible physical file to its folder path
            val physicalToFolder = buildMap<String, String?> {
                // Only files that are not hidden are mapped to their folder, so a hidden file
                // never places a virtual track.
                for ((folderPath, listing) in walk.listings) {
                    for (file in listing.files) {
                        if (!hiddenPaths.contains(file.path)) put(file.path, folderPath)
                    }
                }
            }
            // Count virtual tracks per folder via their sourcePath; tracks without a known folder count under null
            buildMap<String?, Int> {
                for (vt in cueResult.virtualTracks) {
                    val sp = vt.sourcePath
                    val folder = if (sp != null) {
                        // A virtual track whose source file is not among the listed files is
                        // placed by the parent part of its path. Example: "Album/disc.flac" goes
                        // to "Album", while "disc.flac" gives "" and is counted under null.
                        physicalToFolder[sp] ?: parentPath(sp).ifEmpty { null }
                    } else null
                    // Increments that folder's count; the first track of a folder starts at 0 + 1.
                    put(folder, (get(folder) ?: 0) + 1)
                }
            }
        }

        Log.d("LibraryVM", "scanFolders: ${walk.drafts.size} folders found")

        val folderDataList = mutableListOf<FolderData>()
        // Only drafted subfolders get FolderData; the root has no entry here.
        for (entry in walk.drafts) {
            coroutineContext.ensureActive()

            // SAF: artworkPath has no File path, so its bytes are loaded via ContentResolver
            val listing = walk.listings[entry.path]
            val allFiles = listing?.files ?: emptyList()
            // Hidden files are excluded from every count and from artwork lookup.
            val audioFiles = allFiles.filter { it.path !in hiddenPaths }
            val hasCueFile = audioFiles.any { it.path.endsWith(".cue", ignoreCase = true) }

            // With a cue sheet, the count is the folder's virtual tracks plus the known-format
            // files not covered by a cue sheet. Example: 3 virtual tracks and 2 known-format
            // files, one of them covered, give 3 + 1 = 4.
            val trackCount = if (hasCueFile && cueResult != null) {
                val folderVirtualCount = virtualCountByFolder[entry.path] ?: 0
                // Audio files of known format that are not physically hidden by any CUE
                val nonCueCount = audioFiles.count {
                    it.format != AudioFormat.UNKNOWN && it.path !in cueHiddenPhysicalPaths
                }
                folderVirtualCount + nonCueCount
            } else {
                // Without cue handling, every file of known format counts as one track.
                audioFiles.count { it.format != AudioFormat.UNKNOWN }
            }

            // The listing's artwork file, if the folder has one.
            val artPath = listing?.artworkPath

            // 1. Cached art (fast path, avoids the ContentResolver read)
            var artworkUri: Uri? = if (artPath != null) {
                // A cache file written by an earlier scan is used without reading the source
                // again.
                artFileFor(entry.path)?.let { Uri.fromFile(it) }
            } else null

            // 2. Artwork file read via ContentResolver; the bytes are cached so later scans take the fast path.
            if (artworkUri == null && artPath != null) {
                // The image is read through the content resolver only when no cached copy exists.
                val bytes = readArtworkViaContentResolver(artPath)
                if (bytes != null && bytes.isNotEmpty()) {
                    // An empty or unreadable image leaves artworkUri null, so the tag fallback
                    // below runs.
                    artworkUri = saveArtworkToCache(bytes, entry.path)
                }
            }

            // 3. Artwork from the first track's tags
            if (artworkUri == null && audioFiles.isNotEmpty()) {
                // The first remaining file stands in for the whole folder; a failed read yields no
                // artwork.
                val firstTrack = audioFiles.first()
                val tags = try {
                    metadataProvider.readTags(config, firstTrack.path)
                } catch (_: Exception) {
                    null
                }
                artworkUri = tags?.artworkUri
            }

            // directCount holds only this folder's own tracks; finalizeFolders turns it into
            // subtree totals.
            folderDataList += FolderData(
                entry.path,
                entry.name,
                entry.parentPath,
                trackCount,
                artworkUri
            )
        }

        Log.d("LibraryVM", "scanFolders: complete, ${folderDataList.size} folders scanned")
        return folderDataList
    }

    /**
     * Builds the folder tree from the scanned [data]: every folder gets the track count of
     * its whole subtree, the first artwork found in it and the number of non-empty
     * subfolders; only folders that contain tracks are listed as children.
     */
    internal fun finalizeFolders(data: List<FolderData>) {
        // Used to fill each folder's parentName from its parent path.
        val nameByPath = data.associate { it.path to it.name }
        // Groups folders by parent path; the null key holds the top-level folders.
        val childrenOf = data.groupBy { it.parentPath }
        // A LinkedHashMap keeps the order of data.
        val info = LinkedHashMap<String, LibraryFolder>()
        for (d in data) {
            // At this point trackCount is the folder's own count; subtree totals replace it below.
            info[d.path] = LibraryFolder(
                d.path, d.name, d.directCount, d.artworkUri,
                d.parentPath?.let { nameByPath[it] },
            )
        }

        val subtree = HashMap<String, Int>()

        // Tracks of the folder itself plus those of all its descendants (memoized).
        fun subtreeCount(path: String): Int {
            // Memoized so each folder is summed once. Example: A has 2 tracks of its own, child B
            // 3, grandchild C 4, giving C = 4, B = 7 and A = 9.
            subtree[path]?.let { return it }
            var total = info[path]?.trackCount ?: 0
            for (child in childrenOf[path].orEmpty()) {
                total += subtreeCount(child.path)
            }
            subtree[path] = total
            return total
        }

        // Computes the total for every folder, including folders no other folder refers to as a
        // parent.
        for (d in data) subtreeCount(d.path)

        val arts = HashMap<String, Uri?>()

        // Own artwork, otherwise the first artwork found among the subfolders.
        fun resolveArtwork(path: String): Uri? {
            // Only found artwork short-circuits; a null result is looked up again on later calls.
            arts[path]?.let { return it }
            val resolved = info[path]?.artworkUri
                ?: childrenOf[path].orEmpty().firstNotNullOfOrNull { resolveArtwork(it.path) }
            arts[path] = resolved
            return resolved
        }

        for (d in data) resolveArtwork(d.path)

        // Replaces each folder's own count and artwork with the subtree total and the resolved
        // artwork.
        val withTotals = data.associate { d ->
            d.path to info[d.path]!!.copy(trackCount = subtree[d.path]!!, artworkUri = arts[d.path])
        }
        // Counts only subfolders whose subtree has at least one track. Example: 3 children with
        // totals 5, 0 and 2 give subFolderCount 2.
        val finalInfo = withTotals.mapValues { (path, f) ->
            val nonEmptyChildren = childrenOf[path].orEmpty().count { subtree[it.path]!! > 0 }
            f.copy(subFolderCount = nonEmptyChildren)
        }
        // Folders whose subtree has no tracks are dropped from every child list; the rest are
        // sorted with FOLDER_COMPARATOR.
        val children = childrenOf.mapValues { (_, list) ->
            list.map { finalInfo[it.path]!! }
                .filter { it.trackCount > 0 }
                .sortedWith(FOLDER_COMPARATOR)
        }
        // Both maps are replaced as whole objects, so readers of these volatile fields see either
        // the old maps or the new ones.
        folderInfo = finalInfo
        childrenMap = children
    }

    /** Everything before the last '/' or '\', or "" when there is no separator. */
    private fun parentPath(path: String): String {
        // Whichever separator comes last decides the split. Example: "a/b\c" gives "a/b", and
        // "a\b/c" gives "a\b".
        val lastSep = path.lastIndexOf('\\')
        val lastSlash = path.lastIndexOf('/')
        return if (lastSep >= 0 && lastSep > lastSlash) {
            path.substring(0, lastSep)
        } else if (lastSlash >= 0) {
            path.substring(0, lastSlash)
        } else {
            ""
        }
    }

    /** Cached artwork file for [key], if one was saved before. */
    private fun artFileFor(key: String): File? {
        // Cache files are named by the key's String.hashCode in hex. A .jpg file is checked before
        // a .png file.
        val dir = File(app.cacheDir, "artwork")
        val base = key.hashCode().toString(16)
        val jpg = File(dir, "$base.jpg")
        if (jpg.exists()) return jpg
        val png = File(dir, "$base.png")
        return if (png.exists()) png else null
    }

    /**
     * Empty bytes or any write error give null, which lets the caller fall back to tag artwork.
     */
    private fun saveArtworkToCache(bytes: ByteArray, key: String): Uri? {
        if (bytes.isEmpty()) return null
        return try {
            val artDir = File(app.cacheDir, "artwork").apply { mkdirs() }
            // JPEG data starts with FF D8; anything else is stored as PNG.
            val ext = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
                "jpg"
            } else {
                "png"
            }
            // Uses the same hash name as artFileFor, so the next scan finds this file on the fast
            // path.
            val artFile = File(artDir, key.hashCode().toString(16) + "." + ext)
            // An existing file is kept, not overwritten, even if the new bytes differ.
            if (!artFile.exists()) {
                artFile.writeBytes(bytes)
            }
            Uri.fromFile(artFile)
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun readArtworkViaContentResolver(path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Null when the Uri cannot be opened or any step throws.
            runCatching {
                // The path is parsed as a Uri, so the listing's artworkPath has to be a uri
                // string.
                app.contentResolver.openInputStream(Uri.parse(path))?.use { input ->
                    input.readBytes()
                }
            }.getOrNull()
        }

    /**
     * Returns a new list and leaves the input unchanged. Comparisons use lowercase with
     * Locale.ROOT, so letter case does not affect the order.
     */
    internal fun sortTracks(tracks: List<Track>, mode: LibrarySortMode): List<Track> = when (mode) {
        // BY_NAME orders by id first, with the title only breaking ties.
        LibrarySortMode.BY_NAME -> tracks.sortedWith(
            compareBy<Track>(
                { it.id.lowercase(Locale.ROOT) },
                { it.title.lowercase(Locale.ROOT) },
            )
        )
        // BY_TITLE orders by title first, with the id breaking ties between equal titles.
        LibrarySortMode.BY_TITLE -> tracks.sortedWith(
            compareBy<Track>(
                { it.title.lowercase(Locale.ROOT) },
                { it.id.lowercase(Locale.ROOT) },
            )
        )
    }

    /** Display name of a SAF tree: the part of its document id after the last ':'. */
    private fun guessSafName(treeUri: Uri): String =
        runCatching {
            // Example: the document id "primary:Music" gives "Music". When nothing follows the
            // last ':', the whole id is kept. Any failure, or a blank result, gives the fallback
            // name string.
            val docId = DocumentsContract.getTreeDocumentId(treeUri)!!
            docId.substringAfterLast(':').ifBlank { docId }
        }.getOrDefault(app.getString(R.string.saf_folder_fallback_name))
            .ifBlank { app.getString(R.string.saf_folder_fallback_name) }

    /**
     * JSON form of a folder. On restore, trackCount is read back as FolderData.directCount.
     */
    internal data class CacheFolder(
        @SerializedName("path") val path: String,
        @SerializedName("name") val name: String,
        @SerializedName("parent_path") val parentPath: String? = null,
        @SerializedName("track_count") val trackCount: Int,
        @SerializedName("artwork_uri") val artworkUri: String? = null,
    )

    // Serialized form of a track in the library cache.
    internal data class CacheTrack(
        @SerializedName("id") val id: String,
        @SerializedName("title") val title: String,
        @SerializedName("artist") val artist: String,
        @SerializedName("album") val album: String,
        @SerializedName("duration_ms") val durationMs: Long,
        @SerializedName("uri") val uri: String,
        @SerializedName("artwork_uri") val artworkUri: String? = null,
        @SerializedName("format") val format: String,
        @SerializedName("source_kind") val sourceKind: String,
        @SerializedName("source_id") val sourceId: String? = null,
        @SerializedName("source_path") val sourcePath: String? = null,
        @SerializedName("extension") val extension: String = "",
        @SerializedName("cue_offset_ms") val cueOffsetMs: Long = 0,
        @SerializedName("is_cue_track") val isCueTrack: Boolean = false,
        @SerializedName("cue_file_path") val cueFilePath: String? = null,
    ) {
        // Unknown enum names fall back to UNKNOWN format and SAF source kind.
        fun toTrack(): Track = Track(
            id = id,
            title = title,
            artist = artist,
            album = album,
            durationMs = durationMs,
            uri = Uri.parse(uri),
            artworkUri = artworkUri?.let(Uri::parse),
            format = runCatching { AudioFormat.valueOf(format) }.getOrDefault(AudioFormat.UNKNOWN),
            sourceKind = runCatching { MusicSourceKind.valueOf(sourceKind) }.getOrDefault(MusicSourceKind.SAF),
            sourceId = sourceId,
            sourcePath = sourcePath,
            extension = extension,
            cueOffsetMs = cueOffsetMs,
            isCueTrack = isCueTrack,
            cueFilePath = cueFilePath,
        )
    }

    /**
     * One scanned folder before finalizeFolders; directCount counts only tracks directly inside
     * it.
     */
    internal data class FolderData(
        val path: String,
        val name: String,
        val parentPath: String?,
        val directCount: Int,
        val artworkUri: Uri?,
    )

    /**
     * A folder found by walkTree, before its tracks are counted or its artwork is resolved.
     */
    internal data class FolderDraft(
        val path: String,
        val name: String,
        val parentPath: String?,
    )

    /**
     * A file without "v" reads as version 0 and is therefore never restored.
     */
    internal data class LibraryCache(
        @SerializedName("v") val version: Int = 0,
        @SerializedName("tracks") val tracks: List<CacheTrack>,
        @SerializedName("folders") val folders: List<CacheFolder>,
    )

    /**
     * What scanTree takes from scanTreeResult: the files it turns into tracks, the folder data it
     * caches and the cue result.
     */
    internal class ScanResult(
        val walk: TreeWalk,
        val files: List<AudioEntry>,
        val folders: List<FolderData>,
        val cueResult: CueProcessingResult?,
    )
}
