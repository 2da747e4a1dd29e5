/*
 * Drives a DLNA folder browser screen for the one device named by the udn navigation argument. The
 * init block looks up the device and browses its root. openFolder and goUp push or pop entries on
 * a title stack and call browse. browse cancels any earlier listing load and writes the result
 * into base. uiState merges base with the favorite track and folder id flows, and the favorite
 * toggles read it. After each successful listing, a separate coroutine fills in missing container
 * covers from each container's children.
 */
package ru.minevo.ui.dlna

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.DlnaBrowseResult
import ru.minevo.core.model.DlnaContainer
import ru.minevo.core.model.DlnaDevice
import ru.minevo.core.model.DlnaItem
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.Track
import ru.minevo.core.repository.DlnaRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class DlnaBrowserViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: DlnaRepository,
    private val playback: PlaybackController,
    private val favoritesRepository: FavoritesRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Falls back to an empty string when the saved state has no udn argument.
     */
    val udn: String = savedStateHandle[UDN_ARG] ?: ""
    private var device: DlnaDevice? = null

    /**
     * Holds every screen field except the favorite id sets, which the combine below overwrites on
     * each emission.
     */
    private val base = MutableStateFlow(DlnaBrowserUiState())
    /**
     * WhileSubscribed(5_000) keeps the favorites flows collected for five seconds after the last
     * collector leaves, so a quick configuration change does not restart them.
     */
    val uiState: StateFlow<DlnaBrowserUiState> = combine(
        base,
        favoritesRepository.getFavoriteTrackIds(),
        favoritesRepository.getFavoriteMusicFolderIds(),
    ) { b, trackIds, folderIds ->
        b.copy(
            favoriteItemIds = trackIds,
            favoriteFolderIds = folderIds,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DlnaBrowserUiState())
    /**
     * Breadcrumb of visited folders, with the root first once init succeeds. path and canGoUp are
     * always rebuilt from it in browse.
     */
    private val folderStack = mutableListOf<DlnaFolderStackEntry>()
    private var browseJob: Job? = null

    init {
        viewModelScope.launch {
            val d = repository.getDeviceByUdn(udn)
            if (d != null) {
                base.update { it.copy(deviceName = d.friendlyName) }
            }
            device = d
            // If the device was not found, browse only sets the not-found error and pushes
            // nothing, so the stack stays empty and goUp returns false.
            browse(ROOT_OBJECT_ID, context.getString(R.string.dlna_browser_root), pushToStack = true)
        }
    }

    fun openFolder(container: DlnaContainer) {
        browse(container.id, container.title, pushToStack = true)
    }

    /**
     * Returns false at the root so the caller can handle back itself. For example, the stack
     * [Root, Music, Rock] becomes [Root, Music], and Music is browsed again without being pushed a
     * second time.
     */
    fun goUp(): Boolean {
        if (folderStack.size <= 1) return false
        folderStack.removeLastOrNull()
        val parent = folderStack.last()
        browse(parent.objectId, parent.title, pushToStack = false)
        return true
    }

    fun playItem(item: DlnaItem) {
        val tracks = base.value.items.map { it.toTrack() }
        // The whole current listing becomes the queue. If the item is no longer in it,
        // indexOfFirst gives -1, which is clamped to 0.
        val startIndex = base.value.items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        playback.playFromList(tracks, startIndex)
    }

    fun toggleTrackFavorite(item: DlnaItem) {
        // Tracks are keyed in favorites by their resource URL. This is the same value
        // favoriteItemIds is checked against.
        val url = item.resUrl
        val isFav = uiState.value.favoriteItemIds.contains(url)
        viewModelScope.launch {
            if (isFav) {
                favoritesRepository.removeEntry(id = url, category = FavoriteCategory.TRACK)
            } else {
                favoritesRepository.addTrack(
                    FavoriteTrack(
                        path = url,
                        name = item.title,
                        sizeBytes = item.sizeBytes,
                        sourceId = udn,
                        sourceKind = "DLNA",
                        sourcePath = item.resUrl,
                        artist = item.artist.takeIf { it.isNotBlank() },
                        album = item.album.takeIf { it.isNotBlank() },
                        artworkUri = item.artworkUri,
                    ),
                )
            }
        }
    }

    fun toggleFolderFavorite(container: DlnaContainer) {
        val id = container.id
        // Membership is read before the coroutine starts, so a fast double tap can see the same
        // state twice.
        val isFav = uiState.value.favoriteFolderIds.contains(id)
        viewModelScope.launch {
            if (isFav) {
                favoritesRepository.removeEntry(id = id, category = FavoriteCategory.FOLDER)
            } else {
                favoritesRepository.addMusicFolder(
                    FavoriteMusicFolder(
                        path = id,
                        name = container.title,
                        sourceId = udn,
                        sourceKind = "DLNA",
                    ),
                )
            }
        }
    }

    /**
     * Must run after device is set. Every navigation path, including goUp, goes through here.
     */
    private fun browse(objectId: String, title: String, pushToStack: Boolean) {
        val d = device
        if (d == null) {
            base.update { it.copy(error = context.getString(R.string.dlna_device_not_found)) }
            return
        }
        if (pushToStack) {
            folderStack.add(DlnaFolderStackEntry(objectId, title))
        }
        // The breadcrumb and canGoUp change before the load finishes, so the header shows the
        // target folder while isLoading is true.
        base.update {
            it.copy(
                isLoading = true,
                error = null,
                path = folderStack.map { entry -> entry.title },
                canGoUp = folderStack.size > 1,
            )
        }
        // Cancelling the previous load keeps a slow older listing from overwriting the folder the
        // user just opened.
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            val result = repository.browse(d, objectId)
            // A failed browse clears the listing. Only a root failure shows an error, and any
            // other folder simply appears empty.
            if (result == null) {
                base.update {
                    it.copy(
                        isLoading = false,
                        containers = emptyList(),
                        items = emptyList(),
                    )
                }
                if (objectId == ROOT_OBJECT_ID) {
                    base.update { it.copy(error = context.getString(R.string.dlna_browse_failed)) }
                }
            } else {
                base.update {
                    it.copy(
                        isLoading = false,
                        containers = result.containers,
                        items = result.items,
                    )
                }
                // Runs in its own coroutine, so the listing is shown without waiting for covers.
                enrichContainerArtwork(d, result)
            }
        }
    }

    /**
     * Подтягивает обложку папки из первого трека с обложкой в её содержимом.
     */
    private fun enrichContainerArtwork(
        device: DlnaDevice,
        listing: DlnaBrowseResult,
    ) {
        // Containers that already have artwork are skipped. With none missing, no extra requests
        // are made.
        val need = listing.containers.filter { it.artworkUri == null }
        if (need.isEmpty()) return
        viewModelScope.launch {
            // Children are browsed in parallel. A failed child browse, or children without any
            // cover, leaves that container unchanged.
            val enriched = need.map { container ->
                async {
                    val children = repository.browse(device, container.id) ?: return@async container
                    val cover = children.items.firstNotNullOfOrNull { it.artworkUri }
                    if (cover != null) container.copy(artworkUri = cover) else container
                }
            }.awaitAll()
            // Only containers that gained a cover are kept. They are matched by id against
            // whatever containers the state holds when the update runs.
            val coverById = enriched.filter { it.artworkUri != null }.associateBy { it.id }
            if (coverById.isEmpty()) return@launch
            base.update { state ->
                state.copy(
                    containers = state.containers.map { c ->
                        coverById[c.id] ?: c
                    },
                )
            }
        }
    }

    /**
     * Maps a listing item to a playback track, parsing resUrl and any artwork string into Uri
     * values.
     */
    private fun DlnaItem.toTrack(): Track = Track(
        id = id,
        title = title,
        artist = artist,
        album = album,
        durationMs = durationMs,
        uri = Uri.parse(resUrl),
        artworkUri = artworkUri?.let { Uri.parse(it) },
        format = audioFormat,
    )

    /**
     * Same contract as goUp: true means the back press moved up one folder.
     */
    fun onBackPressed(): Boolean = goUp()

    companion object {
        const val UDN_ARG = "udn"
        // The UPnP ContentDirectory root container id, used for the first browse and for the
        // root-only error message.
        private const val ROOT_OBJECT_ID = "0"
    }
}
