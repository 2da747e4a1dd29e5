/*
 * Loads one favourited disc by the id in saved state, turns its stored track list into rows and
 * starts DSD playback of a chosen track. The init block loads the disc on the IO dispatcher
 * through loadDisc. loadDisc decodes the favourite's JSON and, when no track titles are stored,
 * scans the disc and writes the result back. The loaded disc is kept in cachedDisc so playDisc can
 * reuse it, and loads it itself while it is still null. uiState joins the built rows with playback
 * state so the playing track's row can be marked.
 */
package ru.minevo.ui.favorites

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.Track
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController
import javax.inject.Inject

@HiltViewModel
class DiscContentsViewModel @Inject constructor(
    private val favoritesRepository: FavoritesRepository,
    private val sacdScanner: SacdMetadataScanner,
    private val playback: PlaybackController,
    @ApplicationContext private val appContext: Context,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val gson = Gson()
    private val discId: String = savedStateHandle.get<String>("discId").orEmpty()

    /**
     * Holds the loaded disc data; uiState adds the playing-track id on top of it.
     */
    private val base = MutableStateFlow(DiscContentsUiState())

    /**
     * Set after a successful load and read by playDisc to avoid a second repository lookup.
     */
    private var cachedDisc: FavoriteDisc? = null

    /**
     * The comparison on currentTrack alone means only a change of track rebuilds the state, not
     * other playback updates; collection stops five seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<DiscContentsUiState> = combine(
        base,
        playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack }
    ) { b, pb ->
        // As a row id: the disc's path, then the track number that ends the track's source path.
        b.copy(currentTrackId = pb.currentTrack?.let { "${it.id}#${it.sourcePath?.substringAfterLast('#')}" })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DiscContentsUiState())

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val disc = loadDisc()
            if (disc != null) cachedDisc = disc
            base.update {
                // A missing entry or JSON that fails to decode both end loading with notFound set.
                if (disc == null) {
                    it.copy(isLoading = false, notFound = true)
                } else {
                    val titles = disc.safeTrackTitles
                    val durations = disc.safeTrackDurationsMs
                    // The third title becomes id "<path>#3" with number 3, the same form uiState
                    // builds for the playing track. A title without a matching duration shows 0
                    // ms, and the total sums only the stored durations.
                    it.copy(
                        albumTitle = disc.albumTitle ?: disc.name,
                        albumArtist = disc.albumArtist.orEmpty(),
                        tracks = titles.mapIndexed { i, title ->
                            DiscTrackRow(
                                id = "${disc.path}#${i + 1}",
                                number = i + 1,
                                title = title,
                                durationMs = durations.getOrElse(i) { 0L }
                            )
                        },
                        artworkUri = disc.artworkPath?.let { Uri.parse(it) },
                        sizeBytes = disc.sizeBytes,
                        totalDurationMs = durations.sum(),
                        isLoading = false,
                        notFound = false
                    )
                }
            }
        }
    }

    /**
     * Takes one snapshot of the DISC favourites with first() rather than following later changes.
     */
    private suspend fun loadDisc(): FavoriteDisc? {
        // The id may carry a "#track" suffix; match either the full id or the part before it
        val entry = favoritesRepository.getEntriesByCategory(FavoriteCategory.DISC)
            .first()
            .firstOrNull { it.id == discId || it.id == discId.substringBefore("#") }
            ?: return null
        // Any decoding exception is treated like a missing entry.
        val disc = try {
            gson.fromJson(entry.dataJson, FavoriteDisc::class.java)
        } catch (_: Exception) {
            null
        } ?: return null
        if (disc.safeTrackTitles.isNotEmpty()) return disc
        // No track list stored yet: scan the disc and persist the result if it found any tracks
        val scanned = sacdScanner.scanAndUpdate(disc)
        // When the scan finds nothing, the unscanned disc is returned and nothing is written, so
        // the next load scans again.
        if (scanned.safeTrackTitles.isEmpty()) return disc
        // Keeps the entry's id and category; only the JSON is replaced with the scanned disc.
        favoritesRepository.updateEntry(
            FavoriteEntry(
                id = entry.id,
                category = entry.category,
                dataJson = gson.toJson(scanned)
            )
        )
        return scanned
    }

    /**
     * trackNumber is 1-based, as in DiscTrackRow.number. If loading fails, nothing plays.
     */
    fun playDisc(trackNumber: Int) {
        val disc = cachedDisc
        if (disc != null) {
            startPlayback(disc, trackNumber)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                val d = loadDisc() ?: return@launch
                cachedDisc = d
                startPlayback(d, trackNumber)
            }
        }
    }

    /**
     * The whole disc plays as one virtual track, and the chosen track is passed as a suffix on
     * sourcePath: source path "/a.iso" and track 2 give "/a.iso#2". Without a source path,
     * disc.path is used.
     */
    private fun startPlayback(disc: FavoriteDisc, trackNumber: Int) {
        val kind = parseSourceKind(disc.sourceKind)
        val isoPath = disc.sourcePath ?: disc.path
        val virtual = Track(
            id = disc.path,
            title = disc.name,
            artist = appContext.getString(R.string.favorites_disc_artist),
            album = appContext.getString(R.string.favorites_disc_artist),
            durationMs = 0L,
            uri = Uri.parse(disc.path),
            artworkUri = null,
            format = AudioFormat.DSD,
            sourceKind = kind,
            sourceId = disc.sourceId,
            sourcePath = "$isoPath#$trackNumber"
        )
        playback.playFromList(listOf(virtual), 0)
    }

    /**
     * A null kind, or a name with no matching enum constant (valueOf throws), falls back to SAF.
     */
    private fun parseSourceKind(kind: String?): MusicSourceKind = try {
        kind?.let { MusicSourceKind.valueOf(it) } ?: MusicSourceKind.SAF
    } catch (_: Exception) {
        MusicSourceKind.SAF
    }
}
