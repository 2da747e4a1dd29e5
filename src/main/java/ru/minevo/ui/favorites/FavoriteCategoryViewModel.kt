/*
 * Shows one favorites category at a time and plays its entries. The selected category drives the
 * repository flows, which are merged with player state, dialog flags and two in-memory caches into
 * a single CategoryUiState. Collectors started in init fill those caches in the background:
 * tag-enriched items for tracks and card info for loose music folders. The same collectors start a
 * metadata scan of discs whenever DISC becomes selected. Play methods turn stored JSON entries
 * into Track lists for PlaybackController, listing the source or browsing a DLNA server for
 * folders and expanding CUE sheets into virtual tracks.
 */
package ru.minevo.ui.favorites

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteFolder
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.Track
import ru.minevo.core.repository.DlnaRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController

/**
 * Hilt injects the repositories and the player; appContext is used only to read string resources.
 */
@HiltViewModel
class FavoriteCategoryViewModel @Inject constructor(
    internal val favoritesRepository: FavoritesRepository,
    private val playback: PlaybackController,
    private val sourceRepository: MusicSourceRepository,
    private val browser: MusicSourceBrowser,
    private val sacdScanner: SacdMetadataScanner,
    private val metadataProvider: TrackMetadataProvider,
    private val dlnaRepository: DlnaRepository,
    private val folderArtworkResolver: FolderArtworkResolver,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * One Gson instance decodes every entry's dataJson into its category's model type and encodes
     * scanned discs back; each caller that parses catches the exceptions this can throw.
     */
    internal val gson = Gson()

    /**
     * Selected category, RADIO until setCategory is called; every flow below restarts from it.
     */
    private val _category = MutableStateFlow(FavoriteCategory.RADIO)

    /**
     * Flags of the create-folder and move dialogs; moveEntryId is set only while the move dialog
     * is open, and moveToFolder depends on it.
     */
    internal data class DialogState(
        val showCreate: Boolean = false,
        val showMove: Boolean = false,
        val moveEntryId: String? = null,
    )

    private val _dialogState = MutableStateFlow(DialogState())

    /**
     * Only TRACK and FOLDER favorites can be grouped into folders, so other categories get a
     * constant empty list; flatMapLatest drops the previous category's repository flow on each
     * switch.
     */
    private val foldersFlow = _category.flatMapLatest { cat ->
        if (cat == FavoriteCategory.TRACK || cat == FavoriteCategory.FOLDER) {
            favoritesRepository.getFoldersByCategory(cat)
        } else {
            flowOf(emptyList())
        }
    }
    /**
     * Entries of the selected category, both inside folders and loose; uiState, the init collector
     * and enrichUncategorizedFolders each subscribe to it separately.
     */
    private val allEntriesFlow = _category.flatMapLatest { cat ->
        favoritesRepository.getEntriesByCategory(cat)
    }

    /** Track entries enriched with real tags from storage. */
    private val enrichedTracks = MutableStateFlow<Map<String, RecentFavoriteItem>>(emptyMap())

    /** Cached card info for music folders: entry.id → card info. */
    internal val _folderCardInfo = MutableStateFlow<Map<String, MusicFolderCardInfo>>(emptyMap())

    /**
     * Shared by playMusicFolder and computeMusicFolderInfo to turn CUE sheets in a folder listing
     * into virtual tracks.
     */
    private val cueIntegrator = CueIntegrator(browser, metadataProvider)

    /** Semaphore limiting concurrent I/O operations to 4. */
    internal val ioLimit = Semaphore(permits = 4)

    /**
     * The seven flows are combined through the array overload, so the casts below depend on this
     * exact order. The player state re-emits only when currentTrack or isPlaying changes; other
     * player state changes do not produce a new UI state. WhileSubscribed(5000) keeps the upstream alive for 5
     * seconds after the last collector leaves, so a quick resubscribe reuses it.
     */
    val uiState: StateFlow<CategoryUiState> = combine(
        _category, foldersFlow, allEntriesFlow,
        playback.state.distinctUntilChanged { old, new -> old.currentTrack == new.currentTrack && old.isPlaying == new.isPlaying },
        _dialogState,
        enrichedTracks,
        _folderCardInfo,
    ) { arr ->
        val category = arr[0] as FavoriteCategory
        // These casts are unchecked for the element type, so a wrong element type passes here and
        // fails only where an element is used.
        val folders = arr[1] as List<FavoriteFolder>
        val allEntries = arr[2] as List<FavoriteEntry>
        val playerState = arr[3] as PlaybackState
        val dialog = arr[4] as DialogState
        val enriched = arr[5] as Map<String, RecentFavoriteItem>
        val folderCardInfo = arr[6] as Map<String, MusicFolderCardInfo>

        // Categories without folders show every entry as loose; for TRACK and FOLDER an entry with
        // a folderId appears inside its folder instead.
        val hasFolders = category == FavoriteCategory.TRACK || category == FavoriteCategory.FOLDER
        val uncategorizedRaw = if (hasFolders) {
            allEntries.filter { it.folderId == null }
        } else {
            allEntries
        }

        // Use enriched TRACK items where available
        val uncategorized = uncategorizedRaw.map { entry ->
            val enrichedItem = enriched[entry.id]
            // The enriched item wins once enrichTrackEntries has stored one for this id; until
            // then, and for tracks it skips, the item is built from the stored JSON alone.
            if (enrichedItem != null) {
                enrichedItem
            } else {
                toDisplayItem(entry)
            }
        }

        // The combine transform fills the per-folder counts and previews, the loose items and the
        // active station from the same seven values; the fields set below are this combine's own.
        var joined = CategoryUiState()
        // joined stays the default CategoryUiState unless the transform calls the callback; copy
        // then overwrites the listed fields with the values computed here.
        FavoriteCategoryCombineTransform(this).transform({ joined = it }, arr)
        // currentPlayingTrack carries the title only while playing; a paused or stopped player
        // gives null.
        joined.copy(
            category = category,
            folders = folders,
            uncategorizedItems = uncategorized,
            showCreateDialog = dialog.showCreate,
            showMoveDialog = dialog.showMove,
            moveEntryId = dialog.moveEntryId,
            currentPlayingTrack = if (playerState.isPlaying) playerState.currentTrack?.title else null,
            folderCardInfo = folderCardInfo,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CategoryUiState())

    init {
        viewModelScope.launch {
            // A StateFlow emits only on change, so the disc scan runs each time DISC becomes
            // selected, not on a repeated setCategory(DISC); while a scan runs, later category
            // values are conflated to the newest.
            _category.collect { cat ->
                if (cat == FavoriteCategory.DISC) scanUncachedDiscs()
            }
        }
        // Enrich TRACK entries AND compute music folder playback info
        // whenever the entry list changes
        viewModelScope.launch {
            // Runs for the whole ViewModel lifetime, whether or not uiState has subscribers;
            // enrichTrackEntries only launches its jobs and returns, so the folder refresh starts
            // without waiting for tags.
            allEntriesFlow.collect { entries ->
                enrichTrackEntries(entries)
                enrichUncategorizedFolders()
            }
        }
    }

    fun setCategory(category: FavoriteCategory) {
        _category.value = category
    }

    /**
     * Enriches TRACK entries: reads real tags from storage and updates the in-memory display item.
     * Skips DLNA tracks and already-enriched entries.
     */
    internal suspend fun enrichTrackEntries(entries: List<FavoriteEntry>) {
        // Only TRACK entries not yet cached are picked, checked at launch time; a cached item is
        // never refreshed or removed, even if the entry's data changes.
        val toEnrich = entries.filter { entry ->
            entry.category == FavoriteCategory.TRACK &&
                    entry.id !in enrichedTracks.value
        }

        // One IO coroutine per entry in viewModelScope; this function does not wait for them, and
        // each job writes its own result.
        toEnrich.map { entry ->
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val track = gson.fromJson(entry.dataJson, FavoriteTrack::class.java) ?: return@launch
                    // DLNA tracks are skipped
                    if (track.sourceKind == "DLNA") return@launch

                    val sourceId = track.sourceId ?: return@launch
                    val config = sourceRepository.getById(sourceId) ?: return@launch
                    // A non-blank sourcePath wins over path; if both are null or blank the entry
                    // stays unenriched.
                    val filePath = track.sourcePath?.takeIf { it.isNotBlank() } ?: track.path
                        ?.takeIf { it.isNotBlank() } ?: return@launch

                    val tags = metadataProvider.readTags(config, filePath)
                    val displayName = tags.title?.takeIf { it.isNotBlank() } ?: track.name
                    // A blank artist or the fixed placeholder string counts as no artist, so it is
                    // left out of the subtitle and stored as empty.
                    val artistName = tags.artist?.takeIf { it.isNotBlank() && it != "Неизвестный исполнитель" }
                    // Example: artist "A" with 5_242_880 bytes gives the subtitle "A · 5 MB"; no
                    // artist and size 0 give an empty subtitle.
                    val sizeStr = formatSize(track.sizeBytes)

                    // Subtitle = "Artist · Size"
                    val subtitle = listOfNotNull(
                        artistName,
                        sizeStr.takeIf { it.isNotEmpty() },
                    ).joinToString(" · ")

                    val enrichedItem = RecentFavoriteItem(
                        entry = entry,
                        title = displayName,
                        subtitle = subtitle,
                        favicon = "",
                        disc = null,
                        artist = artistName.orEmpty(),
                        album = tags.album?.takeIf { it.isNotBlank() && it != "—" }.orEmpty(),
                        artworkUri = tags.artworkUri,
                    )
                    // update merges atomically, so jobs finishing at the same time do not drop
                    // each other's items.
                    enrichedTracks.update { it + (entry.id to enrichedItem) }
                } catch (_: Exception) {
                    // Silently skip — entry keeps fallback display values
                }
            }
        }
    }

    /**
     * Scans DISC entries without album metadata and stores the scanned metadata (albumTitle, trackCount).
     * Keeps previous values on failure.
     */
    internal suspend fun scanUncachedDiscs() {
        // Takes one snapshot of the DISC entries; discs added during the scan wait until DISC is
        // selected again.
        val entries = favoritesRepository.getEntriesByCategory(FavoriteCategory.DISC).first()
        android.util.Log.d("FavCatVM", "scanUncachedDiscs: ${entries.size} entries")
        entries.forEach { entry ->
            try {
                val disc = gson.fromJson(entry.dataJson, FavoriteDisc::class.java) ?: return@forEach
                android.util.Log.d("FavCatVM", "disc: '${disc.name}' albumTitle=${disc.albumTitle} sourceKind=${disc.sourceKind} path=${disc.path}")
                // Discs that already have an album title are skipped, so they cost no I/O.
                if (disc.albumTitle == null) {
                    val updated = sacdScanner.scanAndUpdate(disc)
                    android.util.Log.d("FavCatVM", "scanned: albumTitle=${updated.albumArtist} - ${updated.albumTitle} tracks=${updated.trackCount}")
                    // A scan that finds no album title is not persisted, so that disc is scanned
                    // again the next time.
                    if (updated.albumTitle != null) {
                        favoritesRepository.updateEntry(entry.copy(dataJson = gson.toJson(updated)))
                    }
                }
            } catch (e: Exception) {
                // A failure on one disc is logged and the loop continues with the next.
                android.util.Log.e("FavCatVM", "scan error: ${e.message}", e)
                // Scan failed — keep existing metadata.
            }
        }
    }

    fun showCreateDialog() {
        _dialogState.update { it.copy(showCreate = true) }
    }

    fun dismissCreateDialog() {
        _dialogState.update { it.copy(showCreate = false) }
    }

    /**
     * The dialog closes before the write; the folder is created in the category selected at that
     * moment.
     */
    fun createFolder(name: String) {
        _dialogState.update { it.copy(showCreate = false) }
        viewModelScope.launch {
            favoritesRepository.createFolder(name = name, category = _category.value)
        }
    }

    fun deleteFolder(folderId: String) {
        viewModelScope.launch { favoritesRepository.deleteFolder(folderId) }
    }

    /**
     * Remembers which entry the move dialog acts on.
     */
    fun showMoveDialog(entryId: String) {
        _dialogState.update { it.copy(showMove = true, moveEntryId = entryId) }
    }

    fun dismissMoveDialog() {
        _dialogState.update { it.copy(showMove = false, moveEntryId = null) }
    }

    fun moveToFolder(folderId: String?) {
        // The entry id must be read before the update below resets it to null; with no pending
        // entry the call does nothing.
        val entryId = _dialogState.value.moveEntryId ?: return
        _dialogState.update { it.copy(showMove = false, moveEntryId = null) }
        viewModelScope.launch {
            // A null folderId is passed through unchanged; entries with a null folderId are the
            // ones uiState shows as loose items.
            favoritesRepository.moveToFolder(entryId, _category.value, folderId)
        }
    }

    fun playRadioStation(station: RadioStation) {
        playback.playRadioStation(station)
    }

    /**
     * Builds a one-item queue in which the disc path serves as id and URI, the format is fixed to
     * DSD and durationMs is 0.
     */
    fun playDisc(disc: FavoriteDisc) {
        val sourceKind = parseSourceKind(disc.sourceKind)
        val track = Track(
            id = disc.path,
            title = disc.name,
            artist = appContext.getString(R.string.favorites_disc_artist),
            album = appContext.getString(R.string.favorites_disc_artist),
            durationMs = 0L,
            uri = Uri.parse(disc.path),
            artworkUri = null,
            format = AudioFormat.DSD,
            sourceKind = sourceKind,
            sourceId = disc.sourceId,
            sourcePath = disc.sourcePath ?: disc.path,
        )
        playback.playFromList(listOf(track), 0)
    }

    /**
     * Builds a one-track queue from the stored fields alone, with placeholder artist and album and
     * durationMs 0.
     */
    fun playTrack(track: FavoriteTrack) {
        val sourceKind = parseSourceKind(track.sourceKind)
        // For DLNA the stored sourcePath is preferred as the URI; other sources play from path.
        val effectiveUri = if (track.sourceKind == "DLNA") {
            track.sourcePath ?: track.path
        } else {
            track.path
        }
        val format = try {
            AudioFormat.fromExtension(effectiveUri?.substringBefore('?')?.substringAfterLast('/') ?: track.name)
        } catch (e: Exception) {
            AudioFormat.UNKNOWN
        }

        val textTrack = Track(
            id = track.path,
            title = track.name,
            artist = "—",
            album = "—",
            durationMs = 0L,
            uri = Uri.parse(effectiveUri),
            artworkUri = null,
            format = format,
            sourceKind = sourceKind,
            sourceId = track.sourceId,
            sourcePath = track.sourcePath ?: track.path,
        )
        playback.playFromList(listOf(textTrack), 0)
    }

    fun playMusicFolder(folder: FavoriteMusicFolder) {
        android.util.Log.d("FavCatVM", "playMusicFolder: name=${folder.name} sourceKind=${folder.sourceKind} sourceId=${folder.sourceId} path=${folder.path}")
        // DLNA folders are browsed on the media server by UDN instead of being listed through a
        // source config.
        if (folder.sourceKind == "DLNA") {
            playDlnaFolder(folder)
            return
        }
        viewModelScope.launch {
            val sourceId = folder.sourceId ?: return@launch
            val config = sourceRepository.getById(sourceId) ?: return@launch
            // A missing source id, config or listing ends the call with nothing played.
            val result = browser.listFolder(config, folder.path) ?: return@launch

            // CUE processing
            val cueFiles = result.files.filter { it.path.endsWith(".cue", ignoreCase = true) }
            // Only the .cue files go to the integrator here; if it returns null the folder plays
            // as plain audio files.
            val virtualTracks = if (cueFiles.isNotEmpty()) {
                cueIntegrator.processCueFiles(config, cueFiles)?.virtualTracks
            } else {
                null
            }

            // Without virtual tracks, each file with a known format becomes a track, with tags
            // read one file at a time; a missing title falls back to the name without extension,
            // e.g. "01 Intro.flac" gives "01 Intro".
            val audioTracks = virtualTracks ?: result.files
                .filter { it.format != AudioFormat.UNKNOWN }
                .map { entry ->
                    val tags = metadataProvider.readTags(config, entry.path)
                    Track(
                        id = entry.path,
                        title = tags.title ?: entry.name.substringBeforeLast('.'),
                        artist = tags.artist ?: "—",
                        album = tags.album ?: "Без альбома",
                        durationMs = 0L,
                        uri = Uri.parse(entry.path),
                        artworkUri = tags.artworkUri,
                        format = entry.format,
                        sourceKind = config.kind,
                        sourceId = config.id,
                        sourcePath = entry.path,
                    )
                }
            // An empty result leaves the current playback untouched.
            if (audioTracks.isNotEmpty()) {
                playback.playFromList(audioTracks, 0)
            }
        }
    }

    private fun playDlnaFolder(folder: FavoriteMusicFolder) {
        // For DLNA favorites sourceId holds the device UDN; without it nothing happens.
        val udn = folder.sourceId ?: return
        viewModelScope.launch {
            val device = dlnaRepository.findDeviceByUdn(udn) ?: return@launch
            val result = dlnaRepository.browse(device, folder.path) ?: return@launch
            // Only items directly in the container are queued; subcontainers are not descended
            // into.
            val tracks = result.items.map { item ->
                Track(
                    id = item.id,
                    title = item.title,
                    artist = item.artist,
                    album = item.album,
                    durationMs = item.durationMs,
                    uri = Uri.parse(item.resUrl),
                    artworkUri = item.artworkUri?.let { Uri.parse(it) },
                    format = item.audioFormat,
                    sourceId = udn,
                    sourcePath = item.resUrl,
                )
            }
            if (tracks.isNotEmpty()) {
                playback.playFromList(tracks, 0)
            }
        }
    }

    /**
     * A null kind maps to SAF by name; an unknown name makes valueOf throw and also gives SAF,
     * e.g. "FOO" gives SAF.
     */
    private fun parseSourceKind(kind: String?): MusicSourceKind {
        return try {
            MusicSourceKind.valueOf(kind ?: MusicSourceKind.SAF.name)
        } catch (_: Exception) {
            MusicSourceKind.SAF
        }
    }

    /**
     * Removal is scoped by the category selected at that moment.
     */
    fun removeEntry(id: String) {
        viewModelScope.launch {
            favoritesRepository.removeEntry(id, _category.value)
        }
    }

    /**
     * Builds the item from stored JSON only, with no I/O; any exception while parsing or reading
     * fields gives a fallback item titled with the category's label and an empty subtitle.
     */
    internal fun toDisplayItem(entry: FavoriteEntry): RecentFavoriteItem {
        return when (entry.category) {
            FavoriteCategory.TRACK -> {
                try {
                    val track = gson.fromJson(entry.dataJson, FavoriteTrack::class.java)
                    // DLNA tracks: show artist · album instead of file size
                    if (track.sourceKind == "DLNA") {
                        // Example: artist "A" with a blank album gives "A"; both blank give
                        // "DLNA".
                        val subtitle = listOfNotNull(
                            track.artist?.takeIf { it.isNotBlank() },
                            track.album?.takeIf { it.isNotBlank() },
                        ).joinToString(" · ").ifBlank { "DLNA" }
                        RecentFavoriteItem(
                            entry = entry,
                            title = track.name,
                            subtitle = subtitle,
                            favicon = "",
                            artist = track.artist ?: "",
                            album = track.album ?: "",
                            artworkUri = track.artworkUri?.let { Uri.parse(it) },
                        )
                    } else {
                        // Non-DLNA tracks show only the file size, which is empty when the size is
                        // not positive.
                        RecentFavoriteItem(
                            entry = entry,
                            title = track.name,
                            subtitle = formatSize(track.sizeBytes),
                            favicon = "",
                            artworkUri = track.artworkUri?.let { Uri.parse(it) },
                        )
                    }
                } catch (e: Exception) {
                    RecentFavoriteItem(
                        entry = entry,
                        title = appContext.getString(R.string.favorites_label_track),
                        subtitle = "",
                        favicon = "",
                    )
                }
            }
            FavoriteCategory.DISC -> {
                try {
                    val disc = gson.fromJson(entry.dataJson, FavoriteDisc::class.java)
                    // With album metadata, artist "X" and 1_610_612_736 bytes give "X · 1.5 GB";
                    // without it the subtitle is only the size, or empty when the size is not
                    // positive.
                    val subtitle = if (disc.albumTitle != null) {
                        buildList {
                            disc.albumArtist?.let { add(it) }
                            if (disc.sizeBytes > 0) add(formatSize(disc.sizeBytes))
                        }.joinToString(" \u00b7 ")
                    } else {
                        if (disc.sizeBytes > 0) formatSize(disc.sizeBytes) else ""
                    }
                    // The scanned album title replaces the disc name as the title once
                    // scanUncachedDiscs has stored it.
                    RecentFavoriteItem(
                        entry = entry,
                        title = disc.albumTitle ?: disc.name,
                        subtitle = subtitle,
                        favicon = "",
                        disc = disc,
                        artworkUri = disc.artworkPath?.let { Uri.parse(it) },
                    )
                } catch (e: Exception) {
                    RecentFavoriteItem(
                        entry = entry,
                        title = appContext.getString(R.string.favorites_label_disc),
                        subtitle = "",
                        favicon = "",
                    )
                }
            }
            FavoriteCategory.RADIO -> {
                try {
                    val station = gson.fromJson(entry.dataJson, RadioStation::class.java)
                    // A blank country falls back to the tags.
                    RecentFavoriteItem(
                        entry = entry,
                        title = station.name,
                        subtitle = station.country.ifBlank { station.tags },
                        favicon = station.favicon,
                    )
                } catch (e: Exception) {
                    RecentFavoriteItem(
                        entry = entry,
                        title = appContext.getString(R.string.favorites_label_radio),
                        subtitle = "",
                        favicon = "",
                    )
                }
            }
            FavoriteCategory.FOLDER -> {
                try {
                    val folder = gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java)
                    // Music folder subtitles are fixed strings that differ only between DLNA and
                    // other sources.
                    RecentFavoriteItem(
                        entry = entry,
                        title = folder.name,
                        subtitle = appContext.getString(
                            if (folder.sourceKind == "DLNA") {
                                R.string.favorites_music_folder_subtitle_dlna
                            } else {
                                R.string.favorites_music_folder_subtitle
                            }
                        ),
                        favicon = "",
                    )
                } catch (_: Exception) {
                    RecentFavoriteItem(
                        entry = entry,
                        title = appContext.getString(R.string.favorites_label_folder),
                        subtitle = "",
                        favicon = "",
                    )
                }
            }
            else -> RecentFavoriteItem(
                entry = entry,
                title = entry.id,
                subtitle = "",
                favicon = "",
            )
        }
    }

    /**
     * Computes card info (cover, track count) for uncategorized music folders.
     * Results are cached in [_folderCardInfo].
     */
    internal fun enrichUncategorizedFolders() {
        // Does work only while FOLDER is selected: first() reads the selected category's entries,
        // so for any other category the filter finds no folders.
        viewModelScope.launch(Dispatchers.IO) {
            val allEntries = allEntriesFlow.first()
            val uncategorizedFolders = allEntries.filter {
                it.folderId == null && it.category == FavoriteCategory.FOLDER
            }

            // Folder jobs run in parallel on IO threads, so writes to this plain map are guarded
            // by synchronized.
            val results = mutableMapOf<String, MusicFolderCardInfo>()
            // coroutineScope waits for every folder job before the merge below, so the UI gets one
            // update for the whole batch.
            coroutineScope {
                uncategorizedFolders.forEach { entry ->
                    launch(Dispatchers.IO) {
                        try {
                            val folder = gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java)
                            // The shared four-permit semaphore bounds how many folders are listed
                            // at once, across all calls.
                            val info = ioLimit.withPermit { computeMusicFolderInfo(folder) }
                            if (info != null) {
                                synchronized(results) {
                                    results[entry.id] = info
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
            // Merging with + keeps earlier info for folders that failed or returned null this
            // time, and replaces earlier info for the same entry id.
            if (results.isNotEmpty()) {
                _folderCardInfo.update { it + results }
            }
        }
    }

    /**
     * Lists the folder once and derives cover, counts and up to 20 previews from that listing; a
     * missing source id or config gives null, while a failed listing still returns info with zero
     * counts.
     */
    internal suspend fun computeMusicFolderInfo(folder: FavoriteMusicFolder): MusicFolderCardInfo? {
        if (folder.sourceKind == "DLNA") {
            return computeDlnaMusicFolderInfo(folder)
        }

        val sourceId = folder.sourceId ?: return null
        val config = sourceRepository.getById(sourceId) ?: return null
        val result = browser.listFolder(config, folder.path)

        val artworkUri = if (result != null) {
            folderArtworkResolver.resolve(config, folder.path, result)
        } else {
            folderArtworkResolver.resolve(config, folder.path)
        }

        // When the folder has CUE sheets, counts and lists come from the virtual CUE tracks
        val hasCue = result?.files?.any { it.path.endsWith(".cue", ignoreCase = true) } == true
        // If the integrator returns null, a folder with CUE sheets reports zero tracks rather than
        // its file count.
        val audioTracks: List<Track> = if (hasCue && result != null) {
            cueIntegrator.processCueFiles(config, result.files)?.virtualTracks ?: emptyList()
        } else emptyList()

        val audioFileEntries = result?.files?.filter { it.format != AudioFormat.UNKNOWN } ?: emptyList()
        val trackCount = if (hasCue) audioTracks.size else audioFileEntries.size
        // Total size always sums the real audio files, even when the count comes from CUE tracks;
        // e.g. a 600 MB image of known format described by a 12-track CUE gives 12 tracks and 600
        // MB.
        val totalSizeBytes = audioFileEntries.sumOf { it.sizeBytes }
        val subfolderCount = result?.folders?.size ?: 0

        // CUE tracks have no file size of their own, so their preview sizes are 0.
        return MusicFolderCardInfo(
            artworkUri = artworkUri,
            trackCount = trackCount,
            subfolderCount = subfolderCount,
            totalSizeBytes = totalSizeBytes,
            previewFileNames = if (hasCue) audioTracks.take(20).map { it.title } else audioFileEntries.take(20).map { it.name },
            previewFileFormats = if (hasCue) audioTracks.take(20).map { it.format } else audioFileEntries.take(20).map { it.format },
            previewFileSizes = if (hasCue) audioTracks.take(20).map { 0L } else audioFileEntries.take(20).map { it.sizeBytes },
        )
    }

    /**
     * Binary units formatted in the default locale: 1_610_612_736 gives "1.5 GB", 5_242_880 gives
     * "5 MB", 500_000 gives "500000 B" as there is no KB step, and zero or negative gives an empty
     * string.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1_073_741_824 -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576 -> "%.0f MB".format(bytes / 1_048_576.0)
        bytes > 0 -> "$bytes B"
        else -> ""
    }

    private suspend fun computeDlnaMusicFolderInfo(folder: FavoriteMusicFolder): MusicFolderCardInfo? {
        val udn = folder.sourceId ?: return null
        // No matching device or a failed browse gives null, and the caller then keeps any earlier
        // info for this folder.
        val device = dlnaRepository.findDeviceByUdn(udn, 8000L) ?: return null
        val result = dlnaRepository.browse(device, folder.path) ?: return null
        // Try to find artwork: from tracks first, then from containers,
        // then from tracks inside the first subcontainers
        val coverUri = result.items.firstNotNullOfOrNull { it.artworkUri }
            ?: result.containers.firstNotNullOfOrNull { it.artworkUri }
            ?: run {
                // Fallback: browse subcontainers for covers
                var found: String? = null
                // At most three extra browse calls, stopping at the first subcontainer whose items
                // carry artwork.
                for (container in result.containers.take(3)) {
                    val subResult = dlnaRepository.browse(device, container.id)
                    found = subResult?.items?.firstNotNullOfOrNull { it.artworkUri }
                    if (found != null) break
                }
                found
            }
        // Counts cover only direct items and containers; negative item sizes are counted as 0.
        return MusicFolderCardInfo(
            artworkUri = coverUri?.let { Uri.parse(it) },
            trackCount = result.items.size,
            subfolderCount = result.containers.size,
            totalSizeBytes = result.items.sumOf { it.sizeBytes.coerceAtLeast(0L) },
            previewFileNames = result.items.take(20).map { it.title },
            previewFileFormats = result.items.take(20).map { it.audioFormat },
            previewFileSizes = result.items.take(20).map { it.sizeBytes.coerceAtLeast(0L) },
        )
    }
}
