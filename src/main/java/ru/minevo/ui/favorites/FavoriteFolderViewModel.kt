/*
 * Backs the screen for one favorites folder, reading the folder id and display name from
 * navigation arguments. Its uiState merges three inputs into one FolderUiState: the folder's
 * entries from the repository, the currently playing track and the card info map. A second,
 * independent collection of the same entries, started in init, hands each emitted list to
 * FolderEntriesEnrichment on the IO dispatcher. The play methods build Track objects from the
 * stored favorite data and pass them to PlaybackController. DLNA folders are browsed here, while
 * other folders are handed to FolderPlaybackTask.
 */
package ru.minevo.ui.favorites

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLDecoder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Semaphore
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.Track
import ru.minevo.core.repository.DlnaRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class FavoriteFolderViewModel @Inject constructor(
    private val favoritesRepository: FavoritesRepository,
    internal val playback: PlaybackController,
    internal val sourceRepository: MusicSourceRepository,
    internal val browser: MusicSourceBrowser,
    private val dlnaRepository: DlnaRepository,
    private val metadataProvider: TrackMetadataProvider,
    internal val folderArtworkResolver: FolderArtworkResolver,
    @ApplicationContext private val appContext: Context,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Parses each entry's dataJson. It is internal rather than private, like the other internal
     * members below, so other classes in the module, such as helpers given this view model, can
     * reach it.
     */
    internal val gson = Gson()
    /**
     * A missing argument yields an empty id, which is still passed to the repository query.
     */
    private val folderId: String = savedStateHandle["folderId"] ?: ""

    /**
     * Имя папки; приходит как nav-аргумент в виде URL-encoded UTF-8.
     * Если раскодировать не удалось, берётся как есть.
     */
    private val _folderName: String = try {
        // Decoding turns percent escapes and "+" into characters, e.g. "Rock%20%26+Jazz" becomes
        // "Rock & Jazz". A malformed escape such as a trailing "%" throws, and the raw argument is
        // used instead.
        URLDecoder.decode(savedStateHandle["folderName"] ?: "", "UTF-8")
    } catch (_: Exception) {
        savedStateHandle["folderName"] ?: ""
    }

    /** Сведения для карточек музыкальных папок. */
    internal val _folderCardInfo = MutableStateFlow<Map<String, MusicFolderCardInfo>>(emptyMap())

    /** Разбор CUE-листов. */
    internal val cueIntegrator = CueIntegrator(browser, metadataProvider)

    /** Ограничение одновременных операций ввода-вывода. */
    internal val ioLimit = Semaphore(4)

    /**
     * combine emits whenever any of the three sources emits. The comparator on the playback state
     * counts two states as equal when their currentTrack is equal, so other playback changes do
     * not rebuild the item list. WhileSubscribed(5000) keeps the upstream alive for five seconds
     * after the last collector leaves. Until the first emission, the state has the folder name and
     * default fields.
     */
    val uiState: StateFlow<FolderUiState> = combine(
        favoritesRepository.getEntriesByFolder(folderId),
        playback.state.distinctUntilChanged { old, new -> old.currentTrack == new.currentTrack },
        _folderCardInfo
    ) { entries, pb, cardInfo ->
        FolderUiState(
            folderName = _folderName,
            items = entries.map { it.toDisplayItem() },
            playingId = pb.currentTrack?.id,
            folderCardInfo = cardInfo
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        FolderUiState(folderName = _folderName)
    )

    init {
        // This collection lives as long as viewModelScope, whether or not anyone observes uiState.
        // Enrichment therefore runs once for each list the repository emits.
        viewModelScope.launch {
            favoritesRepository.getEntriesByFolder(folderId).collect { entries ->
                enrichFolderEntries(entries)
            }
        }
    }

    /** Дополняет записи папки сведениями для карточек в фоне. */
    internal fun enrichFolderEntries(entries: List<FavoriteEntry>) {
        // Each call starts its own job, and earlier jobs are not cancelled, so several lists may
        // be processed at once.
        viewModelScope.launch(Dispatchers.IO) {
            FolderEntriesEnrichment(entries, this@FavoriteFolderViewModel).run()
        }
    }

    /**
     * Deserializes the JSON for the entry's category into a list row. If parsing throws, the row
     * falls back to the localized category label with an empty subtitle and icon.
     */
    private fun FavoriteEntry.toDisplayItem(): RecentFavoriteItem {
        return when (category) {
            FavoriteCategory.RADIO -> try {
                val station = gson.fromJson(dataJson, RadioStation::class.java)
                RecentFavoriteItem(
                    entry = this,
                    title = station.name,
                    subtitle = station.country.ifBlank { station.tags },
                    favicon = station.favicon
                )
            } catch (_: Exception) {
                RecentFavoriteItem(this, appContext.getString(R.string.favorites_label_radio), "", "")
            }

            FavoriteCategory.DISC -> try {
                val disc = gson.fromJson(dataJson, FavoriteDisc::class.java)
                // With an album title, the subtitle joins the artist and size, e.g. "Miles Davis"
                // and 3_221_225_472 bytes give "Miles Davis · 3.0 GB". A null artist and a size of
                // zero give "". Without an album title, only the size is shown.
                val subtitle = if (disc.albumTitle != null) {
                    listOfNotNull(disc.albumArtist, disc.sizeBytes.takeIf { it > 0 }?.let { formatSize(it) })
                        .joinToString(" · ")
                } else {
                    disc.sizeBytes.takeIf { it > 0 }?.let { formatSize(it) } ?: ""
                }
                RecentFavoriteItem(
                    entry = this,
                    title = disc.albumTitle ?: disc.name,
                    subtitle = subtitle,
                    favicon = "",
                    disc = disc,
                    artworkUri = disc.artworkPath?.let { Uri.parse(it) }
                )
            } catch (_: Exception) {
                RecentFavoriteItem(this, appContext.getString(R.string.favorites_label_disc), "", "")
            }

            FavoriteCategory.TRACK -> try {
                val track = gson.fromJson(dataJson, FavoriteTrack::class.java)
                // DLNA tracks show "artist · album", skipping blank parts, and fall back to "DLNA"
                // when both are blank. Other tracks show their formatted size.
                if (track.sourceKind == "DLNA") {
                    val meta = listOfNotNull(track.artist?.takeIf { it.isNotBlank() }, track.album?.takeIf { it.isNotBlank() })
                        .joinToString(" · ").ifBlank { "DLNA" }
                    RecentFavoriteItem(
                        entry = this,
                        title = track.name,
                        subtitle = meta,
                        favicon = "",
                        artist = track.artist ?: "",
                        album = track.album ?: "",
                        artworkUri = track.artworkUri?.let { Uri.parse(it) }
                    )
                } else {
                    RecentFavoriteItem(
                        this, track.name, formatSize(track.sizeBytes), "",
                        artworkUri = track.artworkUri?.let { Uri.parse(it) }
                    )
                }
            } catch (_: Exception) {
                RecentFavoriteItem(this, appContext.getString(R.string.favorites_label_track), "", "")
            }

            FavoriteCategory.FOLDER -> try {
                val folder = gson.fromJson(dataJson, FavoriteMusicFolder::class.java)
                val subtitle = if (folder.sourceKind == "DLNA")
                    appContext.getString(R.string.favorites_music_folder_subtitle_dlna)
                else
                    appContext.getString(R.string.favorites_music_folder_subtitle)
                RecentFavoriteItem(this, folder.name, subtitle, "")
            } catch (_: Exception) {
                RecentFavoriteItem(this, appContext.getString(R.string.favorites_label_folder), "", "")
            }

            else -> RecentFavoriteItem(this, this.id, "", "")
        }
    }

    /**
     * Thresholds are binary units. 1_610_612_736 gives "1.5 GB", and 5_000_000 gives "5 MB"
     * because 4.77 is rounded. Sizes below 1_048_576 are shown as raw bytes, e.g. "900000 B". Zero
     * or negative sizes give "". format uses the default locale, so the decimal separator can be a
     * comma.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1_073_741_824 -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576 -> "%.0f MB".format(bytes / 1_048_576.0)
        bytes > 0 -> "$bytes B"
        else -> ""
    }

    fun playRadioStation(station: RadioStation) {
        playback.playRadioStation(station)
    }

    /**
     * Plays the disc as a one-item queue with format fixed to DSD and no duration. The same
     * localized string fills both artist and album, and the path serves as both id and URI.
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
            sourcePath = disc.sourcePath ?: disc.path
        )
        playback.playFromList(listOf(track), 0)
    }

    fun playTrack(track: FavoriteTrack) {
        val sourceKind = parseSourceKind(track.sourceKind)
        val isDlna = track.sourceKind == "DLNA"
        // A DLNA track with a source path plays from that path; every other track plays from its
        // own path.
        val playUri = if (isDlna && track.sourcePath != null) track.sourcePath else track.path
        val format = try {
            val ext = playUri?.substringBefore('?')?.substringAfterLast('/') ?: track.name
            AudioFormat.fromExtension(ext)
        } catch (_: Exception) { AudioFormat.UNKNOWN }
        val t = Track(
            id = track.path,
            title = track.name,
            artist = "—",
            album = "—",
            durationMs = 0L,
            uri = Uri.parse(playUri),
            artworkUri = null,
            format = format,
            sourceKind = sourceKind,
            sourceId = track.sourceId,
            sourcePath = track.sourcePath ?: track.path
        )
        playback.playFromList(listOf(t), 0)
    }

    fun playMusicFolder(folder: FavoriteMusicFolder) {
        Log.d("FavFolderVM", "playMusicFolder: name=${folder.name} sourceKind=${folder.sourceKind} sourceId=${folder.sourceId} path=${folder.path}")
        // DLNA folders are browsed directly from the device. Every other source kind goes to
        // FolderPlaybackTask in viewModelScope.
        if (folder.sourceKind == "DLNA") {
            playDlnaFolder(folder)
            return
        }
        viewModelScope.launch {
            FolderPlaybackTask(folder, this@FavoriteFolderViewModel).run()
        }
    }

    private fun playDlnaFolder(folder: FavoriteMusicFolder) {
        // Without a device UDN nothing happens. An unknown device or a null browse result also
        // ends the job silently.
        val deviceUdn = folder.sourceId ?: return
        viewModelScope.launch {
            val device = dlnaRepository.findDeviceByUdn(deviceUdn) ?: return@launch
            val browseResult = dlnaRepository.browse(device, folder.path) ?: return@launch
            // Only the items returned by this single browse call are queued. Each track keeps the
            // device UDN and its resource URL, and sourceKind is left to Track's default.
            val tracks = browseResult.items.map { item ->
                Track(
                    item.id,
                    item.title,
                    item.artist,
                    item.album,
                    item.durationMs,
                    Uri.parse(item.resUrl),
                    item.artworkUri?.let { Uri.parse(it) },
                    item.audioFormat,
                    sourceId = deviceUdn,
                    sourcePath = item.resUrl
                )
            }
            // An empty folder leaves the current playback untouched.
            if (tracks.isNotEmpty()) {
                playback.playFromList(tracks, 0)
            }
        }
    }

    fun removeEntry(id: String, category: FavoriteCategory) {
        viewModelScope.launch { favoritesRepository.removeEntry(id, category) }
    }

    fun moveToUncategorized(entryId: String, category: FavoriteCategory) {
        // Passes null as the target folder for the entry.
        viewModelScope.launch { favoritesRepository.moveToFolder(entryId, category, null) }
    }

    /**
     * A null name, or one that is not a MusicSourceKind constant (valueOf throws
     * IllegalArgumentException), falls back to SAF.
     */
    internal fun parseSourceKind(kind: String?): MusicSourceKind = try {
        kind?.let { MusicSourceKind.valueOf(it) } ?: MusicSourceKind.SAF
    } catch (_: Exception) {
        MusicSourceKind.SAF
    }
}
