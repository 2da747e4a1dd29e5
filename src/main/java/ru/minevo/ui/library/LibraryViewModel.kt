package ru.minevo.ui.library

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val app: Application,
    private val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider,
    private val settings: AudioSettingsRepository,
    private val sourceRepository: MusicSourceRepository,
    private val playback: PlaybackController,
    private val favoritesRepository: FavoritesRepository
) : ViewModel() {

    /**
     * Folder names are lowercased with Locale.ROOT so the order does not depend on the device
     * locale. A null parentName sorts before any name, and path breaks the remaining ties.
     */
    companion object {
        private const val CACHE_VERSION = 2
        private const val ENRICH_BATCH = 25
        const val LIBRARY_SAF_ID = "__library_saf__"

        /** Сортировка папок: по имени, затем по имени родителя, затем по пути. */
        private val FOLDER_COMPARATOR: Comparator<LibraryFolder> = compareBy(
            { it.name.lowercase(Locale.ROOT) },
            { it.parentName?.lowercase(Locale.ROOT) },
            { it.path }
        )
    }

    private var scanJob: Job? = null

    private val base = MutableStateFlow(LibraryUiState())
    private val cueIntegrator = CueIntegrator(browser, metadataProvider)

    private val _favoriteDiscIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Folder browser ────────────────────────────────────────────────────

    /** Данные папок библиотеки. */
    @Volatile private var folderData: List<FolderData> = emptyList()

    /** Папки по пути. */
    @Volatile private var folderInfo: Map<String, LibraryFolder> = emptyMap()

    /** parentPath → дочерние папки. */
    @Volatile private var childrenMap: Map<String, List<LibraryFolder>> = emptyMap()

    private val folderStack = ArrayDeque<String>()

    @Volatile private var folderListings: Map<String, FolderListing> = emptyMap()

    /**
     * Playback state is narrowed to current-track changes, so other playback updates do not
     * rebuild the lists. Cue folders are kept by a case-insensitive path prefix, so an empty
     * folderPath keeps them all. Upstream stays collected for 5 s after the last subscriber
     * leaves.
     */
    val uiState: StateFlow<LibraryUiState> = combine(
        base,
        playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack },
        favoritesRepository.favoriteTrackIds,
        _favoriteDiscIds,
        favoritesRepository.favoriteMusicFolderIds
    ) { baseState, playbackState, favoriteIds, favoriteDiscs, favoriteMusicFolders ->
        baseState.copy(
            currentTrack = playbackState.currentTrack,
            visibleCueFolders = baseState.cueFolders
                .filter { it.path.startsWith(baseState.folderPath, ignoreCase = true) }
                .map { cue ->
                    cue.copy(
                        tracks = cue.tracks.map { it.copy(isFavorite = it.id in favoriteIds) },
                        isDiscFavorite = cue.folderPath in favoriteDiscs
                    )
                },
            visibleFolders = baseState.visibleFolders.map {
                it.copy(isFavorite = it.path in favoriteMusicFolders)
            },
            folderTracks = baseState.folderTracks.map {
                it.copy(isFavorite = it.id in favoriteIds)
            }
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LibraryUiState(false))

    init {
        restoreFromCache()
        viewModelScope.launch {
            settings.librarySortMode.collect { applySortFilter(it) }
        }
        viewModelScope.launch {
            settings.folderAutoplayEnabled.collect { enabled ->
                base.update { it.copy(folderAutoplay = enabled) }
            }
        }
        viewModelScope.launch {
            // The library SAF entry is left out of the source list and does not count toward
            // hasMultipleSources.
            sourceRepository.sources.collect { sources ->
                val available = sources.filter { it.id != LIBRARY_SAF_ID }
                base.update {
                    // An empty selection means every available source is selected, and the
                    // intersection then drops sources that are no longer available. Example:
                    // selected {a, b} with available {b, c} gives {b}.
                    it.copy(
                        availableSources = available,
                        activeSourceId = it.activeSourceId,
                        hasMultipleSources = available.size > 1,
                        selectedSourceIds = it.selectedSourceIds
                            .ifEmpty { available.map { source -> source.id }.toSet() }
                            .intersect(available.map { source -> source.id }.toSet())
                    )
                }
            }
        }
    }

    private val cacheGson = Gson()

    fun onQueryChanged(q: String) {
        base.update { it.copy(query = q) }
    }

    fun setSortMode(mode: LibrarySortMode) {
        viewModelScope.launch { settings.setLibrarySortMode(mode) }
    }

    fun toggleFolderAutoplay() {
        viewModelScope.launch {
            // Only the setting is written here; folderAutoplay in the state changes when the
            // collector in init sees the new value.
            settings.setFolderAutoplayEnabled(!base.value.folderAutoplay)
        }
    }

    fun playTrack(index: Int) {
        val list = base.value.filtered
        // An index outside the filtered list is ignored rather than passed to playback.
        if (index !in list.indices) return
        playback.playFromList(list, index)
    }

    fun playFolderTrack(index: Int) {
        val list = base.value.folderTracks
        // This checks against folderTracks, not the filtered list, and passes the current autoplay
        // flag along.
        if (index !in list.indices) return
        playback.playFromList(list, index, base.value.folderAutoplay)
    }

    /** Открывает папку, запоминая текущую в стеке. */
    fun openFolder(path: String) {
        val current = base.value.folderPath
        // Reopening the current folder pushes nothing, so going back never lands on the same
        // folder twice.
        if (path != current) folderStack.addLast(current)
        loadFolderLevel(path)
    }

    /** Возврат к предыдущей папке. Возвращает false, если стек пуст. */
    fun folderBack(): Boolean {
        if (folderStack.isEmpty()) return false
        loadFolderLevel(folderStack.removeLast())
        return true
    }
}
