/*
 * Builds the Favorites screen state and starts playback of saved radio stations, discs, tracks and
 * folders. Saved entries arrive as JSON and are decoded for display. Two background passes then
 * add detail: track entries get tags read from their source, and folder cards get artwork. Each
 * pass writes to a keyed map flow, and uiState merges these maps over the decoded entries. The
 * init collector starts both passes on every emission of recent entries. Entries that already have
 * a result, or have used up their attempts, are skipped.
 */
package ru.minevo.ui.favorites

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.MusicSourceConfig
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
class FavoritesViewModel @Inject constructor(
    private val favoritesRepository: FavoritesRepository,
    internal val playback: PlaybackController,
    internal val sourceRepository: MusicSourceRepository,
    internal val browser: MusicSourceBrowser,
    internal val metadataProvider: TrackMetadataProvider,
    private val dlnaRepository: DlnaRepository,
    internal val folderArtworkResolver: FolderArtworkResolver,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * One shared instance decodes the dataJson of every category, both for display and in the
     * background track pass.
     */
    internal val gson = Gson()

    // Обогащённые данные для треков (заполняются асинхронно после загрузки)
    // Ключ = FavoriteEntry.id, значение = обогащённый RecentFavoriteItem с метаданными
    private val enrichedTracks = MutableStateFlow<Map<String, RecentFavoriteItem>>(emptyMap())

    // Обложки для карточек папок: ключ = FavoriteEntry.id, значение = найденный URI обложки.
    private val _folderArtworkUris = MutableStateFlow<Map<String, Uri>>(emptyMap())

    // Счётчики попыток резолва обложки: после [MAX_ARTWORK_ATTEMPTS] не повторяем (и обложки нет).
    internal val folderArtworkAttempts = MutableStateFlow<Map<String, Int>>(emptyMap())

    // CUE-интегратор создаётся лениво, при первом обращении.
    internal val cueIntegrator: CueIntegrator by lazy { CueIntegrator(browser, metadataProvider) }

    /**
     * Recomputes whenever any of the five sources emits. Playback state passes through only when
     * currentTrack changes, so position or buffering updates do not rebuild the list.
     * WhileSubscribed(5_000L) keeps the upstream running for five seconds after the last collector
     * leaves, and an empty FavoritesUiState() is shown until the first combination.
     */
    val uiState: StateFlow<FavoritesUiState> = combine(
        favoritesRepository.getRecentEntries(),
        favoritesRepository.getFavoriteCounts(),
        playback.state.distinctUntilChanged { a, b ->
            a.currentTrack == b.currentTrack
        },
        enrichedTracks,
        _folderArtworkUris,
    ) { recent, counts, pb, enriched, folderArtworkUris ->
        val recentItems = recent.map { entry ->
            val base = deserializeForDisplay(entry)
            // Found folder artwork is applied only when decoding produced no artwork of its own,
            // so an artworkUri stored in the entry takes priority.
            val withArtwork = if (entry.category == FavoriteCategory.FOLDER &&
                base.artworkUri == null && folderArtworkUris[entry.id] != null
            ) {
                base.copy(artworkUri = folderArtworkUris[entry.id])
            } else {
                base
            }
            // An enriched track item replaces the decoded one entirely: title, subtitle, artist,
            // album and artwork all come from the tag read.
            if (entry.category == FavoriteCategory.TRACK) {
                // Если для трека есть обогащённые данные (из тегов) — используем их
                enriched[entry.id] ?: withArtwork
            } else {
                withArtwork
            }
        }
        // The counts come from the favorites counts flow rather than from recentItems, so they
        // cover all saved entries, not just the recent ones.
        FavoritesUiState(
            radioCount = counts.radioIds.size,
            foldersCount = counts.folderIds.size,
            discsCount = counts.discIds.size,
            tracksCount = counts.trackIds.size,
            recentItems = recentItems,
            playingStationId = pb.currentTrack
                ?.takeIf { it.sourceKind == MusicSourceKind.RADIO }
                ?.id,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000L),
        FavoritesUiState(),
    )

    /**
     * enrichTrackEntries launches a child coroutine per track and returns straight away, so slow
     * tag reads do not hold up collection of the next emission.
     */
    init {
        // Обогащение треков тегами при каждом обновлении списка recentEntries
        viewModelScope.launch {
            favoritesRepository.getRecentEntries()
                .collect { entries ->
                    enrichTrackEntries(entries)
                    enrichFolderArtwork(entries)
                }
        }
    }

    /**
     * Подгружает в фоне обложки для карточек папок.
     * Результаты кэшируются в [_folderArtworkUris], число попыток — в [folderArtworkAttempts];
     * после [MAX_ARTWORK_ATTEMPTS] попыток папка больше не проверяется.
     */
    internal fun enrichFolderArtwork(entries: List<FavoriteEntry>) {
        // Под лимитом и ещё без результата. Лимит — после [MAX_ARTWORK_ATTEMPTS] попыток обложки
        // нет и повтор бессмыслен.
        val toEnrich = buildList {
            // For example, a folder entry with 3 recorded attempts, or one already in
            // _folderArtworkUris, is skipped. Only folders below the limit that have no URI yet
            // are passed to the loader.
            entries.forEach { entry ->
                if (entry.category != FavoriteCategory.FOLDER) return@forEach
                if ((folderArtworkAttempts.value[entry.id] ?: 0) >= MAX_ARTWORK_ATTEMPTS) return@forEach
                if (_folderArtworkUris.value.containsKey(entry.id)) return@forEach // обложка уже найдена
                add(entry)
            }
        }

        // With nothing to resolve, no IO coroutine is started.
        if (toEnrich.isEmpty()) return

        // The loader gets fresh concurrent maps instead of the shared flows. Their contents are
        // merged in one update each after it returns, and a map is merged only if it is non-empty.
        viewModelScope.launch(Dispatchers.IO) {
            val newUris = ConcurrentHashMap<String, Uri>()
            val newAttempts = ConcurrentHashMap<String, Int>()
            FolderArtworkLoader(toEnrich, this@FavoritesViewModel, newUris, newAttempts)()
            if (newUris.isNotEmpty()) _folderArtworkUris.update { it + newUris }
            if (newAttempts.isNotEmpty()) folderArtworkAttempts.update { it + newAttempts }
        }
    }

    /**
     * Обогащает TRACK-записи тегами (исполнитель/альбом/название/обложка).
     * Чтение тегов ограничено таймаутом 15 секунд.
     */
    internal suspend fun enrichTrackEntries(entries: List<FavoriteEntry>) {
        // Skips tracks whose id already has an enriched result. A track whose read is still in
        // flight has no key yet, so another emission can select it again.
        val toEnrich = entries.filter { entry ->
            entry.category == FavoriteCategory.TRACK &&
                !enrichedTracks.value.containsKey(entry.id)
        }

        for (entry in toEnrich) {
            // Each track is read in its own IO coroutine, so one slow source does not delay the
            // others. An error anywhere below is caught and the decoded item is left as it is.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val t = gson.fromJson(entry.dataJson, FavoriteTrack::class.java) ?: return@launch
                    // DLNA-треки обрабатываются через быструю ветку —
                    // возвращаем их как есть (метаданные уже в RecentFavoriteItem)
                    if (t.sourceKind == "DLNA") {
                        // DLNA tracks keep the artist, album and artwork saved with the favorite,
                        // as built in deserializeForDisplay; no tags are read for them.
                        return@launch
                    }

                    val sourceId = t.sourceId
                    // A track with no sourceId is read through a Saf config. A sourceId that the
                    // repository no longer knows ends enrichment for that track.
                    val config = if (sourceId != null) {
                        sourceRepository.getById(sourceId)
                    } else {
                        MusicSourceConfig.Saf("", "", "")
                    }
                    if (config == null) return@launch

                    // Параллельно, но с ограничением ввода-вывода на источник.
                    val ioLimit = FolderArtworkResolver.ioLimitFor(config)
                    // Acquired before the tag read and released in finally, so a timeout or
                    // exception still frees the slot for the next track on the same source.
                    ioLimit.acquire()
                    try {
                        // On timeout a TimeoutCancellationException is thrown and caught below.
                        // The track stays unenriched and is retried on the next emission. A CUE
                        // track's path is its id; its audio file is sourcePath (blank is missing).
                        val tags = withTimeout(15_000L) {
                            // The audio is read from sourcePath when it is non-blank; otherwise
                            // path is used. A null or blank sourcePath therefore falls back to
                            // path.
                            metadataProvider.readTags(config, t.sourcePath?.takeIf { it.isNotBlank() } ?: t.path)
                        }

                        // A blank tag title falls back to the saved file name.
                        val displayName = tags.title.takeIf { it.isNotBlank() } ?: t.name
                        val formattedSize = formatSize(t.sizeBytes)
                        // Joins the artist and the size, skipping either when absent. For example,
                        // artist "A" with 5_242_880 bytes gives "A · 5 MB", and the placeholder
                        // artist with 0 bytes gives an empty subtitle.
                        val subtitle = listOfNotNull(
                            tags.artist.takeIf { it.isNotBlank() && it != "Неизвестный исполнитель" },
                            formattedSize.takeIf { it.isNotEmpty() },
                        ).joinToString(" · ")

                        val enriched = RecentFavoriteItem(
                            entry = entry,
                            title = displayName,
                            subtitle = subtitle,
                            favicon = "",
                            artist = tags.artist.takeIf { it.isNotBlank() && it != "Неизвестный исполнитель" } ?: "",
                            album = tags.album.takeIf { it.isNotBlank() && it != "—" } ?: "",
                            artworkUri = tags.artworkUri,
                        )
                        // Adds to the map without replacing the other keys. The new value reaches
                        // uiState through combine.
                        enrichedTracks.update { it + (entry.id to enriched) }
                    } finally {
                        ioLimit.release()
                    }
                } catch (e: Exception) {
                    // Тихо: теги — не критическая функция, fallback достаточен.
                }
            }
        }
    }

    /**
     * Запускает радиостанцию через единый PlaybackController.
     */
    fun playRadioStation(station: RadioStation) {
        // Delegates directly; which station is playing shows up through playingStationId once the
        // controller's current track changes.
        playback.playRadioStation(station)
    }

    /**
     * Воспроизводит диск из избранного как одиночный трек формата DSD.
     */
    @Suppress("MagicNumber")
    fun playDisc(disc: FavoriteDisc) {
        // A null or unrecognised kind becomes SAF, as handled in parseSourceKind.
        val sourceKind = parseSourceKind(disc.sourceKind)

        // Plays a one-item list. The duration is 0 and the format is always DSD, and both artist
        // and album use the same disc string resource. sourcePath falls back to path when absent.
        playback.playFromList(
            listOf(
                Track(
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
                ),
            ),
            index = 0,
        )
    }

    /**
     * Воспроизводит аудиофайл из избранного.
     * Для DLNA воспроизводит по sourcePath (URL ресурса), если он есть; иначе — по path.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun playTrack(track: FavoriteTrack) {
        // The enum kind goes into Track.sourceKind. The raw string is still compared with "DLNA"
        // below to pick the URI.
        val sourceKind = parseSourceKind(track.sourceKind)

        // For DLNA the resource URL is preferred if sourcePath is set; for every other kind path
        // is played.
        val playUri = if (track.sourceKind == "DLNA") {
            track.sourcePath ?: track.path
        } else {
            track.path
        }
        // The format is guessed from the last path segment without its query. For example
        // "/music/a/song.flac?x=1" gives "song.flac". If playUri is null the track name is used,
        // and any exception from the lookup yields UNKNOWN.
        val audioFormat = try {
            AudioFormat.fromExtension(
                playUri?.substringBefore('?')?.substringAfterLast('/') ?: track.name,
            )
        } catch (e: Exception) {
            AudioFormat.UNKNOWN
        }

        // The id is always track.path, even when playback uses sourcePath, so the id stays the
        // same for both DLNA and local tracks.
        playback.playFromList(
            listOf(
                Track(
                    id              = track.path,
                    title           = track.name,
                    artist          = "—",
                    album           = "—",
                    durationMs      = 0L,
                    uri             = Uri.parse(playUri),
                    artworkUri      = null,
                    format          = audioFormat,
                    sourceKind      = sourceKind,
                    sourceId        = track.sourceId,
                    sourcePath      = track.sourcePath ?: track.path,
                ),
            ),
            index = 0,
        )
    }

    /**
     * DLNA folders are played from a UPnP browse; every other kind goes to playMusicFolderTracks
     * in viewModelScope.
     */
    fun playMusicFolder(folder: FavoriteMusicFolder) {
        // DLNA-папку воспроизводим через UPnP-браузер, а не через обход по URI
        if (folder.sourceKind == "DLNA") {
            playDlnaFolder(folder)
            return
        }
        viewModelScope.launch {
            playMusicFolderTracks(folder)
        }
    }

    /**
     * Штатное воспроизведение DLNA-папки: browse по UDN из избранного,
     * список аудио-треков с playback.playFromList.
     */
    private fun playDlnaFolder(folder: FavoriteMusicFolder) {
        // Without a saved UDN there is nothing to browse, so nothing plays.
        val udn = folder.sourceId ?: return
        viewModelScope.launch {
            // If the device is not found or browse returns null, the coroutine ends quietly and
            // playback is left unchanged.
            val device = dlnaRepository.findDeviceByUdn(udn) ?: return@launch
            val result = dlnaRepository.browse(device, folder.path) ?: return@launch
            // Every browsed item becomes a Track. The saved UDN is its sourceId, and its res URL
            // is both the playable URI and the sourcePath.
            val audioTracks = result.items
                .map { item ->
                    Track(
                        id         = item.id,
                        title      = item.title,
                        artist     = item.artist,
                        album      = item.album,
                        durationMs = item.durationMs,
                        uri        = Uri.parse(item.resUrl),
                        artworkUri = item.artworkUri?.let { Uri.parse(it) },
                        format     = item.audioFormat,
                        sourceId   = udn,
                        sourcePath = item.resUrl,
                    )
                }
            // An empty folder starts nothing; otherwise playback starts from the first item.
            if (audioTracks.isNotEmpty()) playback.playFromList(audioTracks, 0)
        }
    }

    /**
     * Удаляет запись из избранного.
     */
    fun removeEntry(id: String, category: FavoriteCategory) {
        // The UI is not changed here; the list only reflects the removal once the repository flows
        // emit again.
        viewModelScope.launch {
            favoritesRepository.removeEntry(id, category)
        }
    }

    /** Неизвестный [MusicSourceKind] → SAF. */
    internal fun parseSourceKind(kind: String?): MusicSourceKind = try {
        // For example, null or a string with no matching constant (valueOf throws) both give SAF.
        kind?.let { MusicSourceKind.valueOf(it) } ?: MusicSourceKind.SAF
    } catch (e: Exception) {
        MusicSourceKind.SAF
    }

    // -----------------------------------------------------------------------
    // Десериализация данных для отображения
    // -----------------------------------------------------------------------

    private fun deserializeForDisplay(entry: FavoriteEntry): RecentFavoriteItem {
        // Each branch decodes dataJson for its category. Any exception, including a null result
        // from Gson followed by a property access, falls back to a title built from the category's
        // label string with empty fields.
        return when (entry.category) {
            // The subtitle is the country when it is not blank, otherwise the station's tags.
            FavoriteCategory.RADIO -> {
                try {
                    val station = gson.fromJson(entry.dataJson, RadioStation::class.java)
                    RecentFavoriteItem(
                        entry = entry,
                        title = station.name,
                        subtitle = station.country.takeIf { it.isNotBlank() } ?: station.tags,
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

            FavoriteCategory.DISC -> {
                try {
                    val disc = gson.fromJson(entry.dataJson, FavoriteDisc::class.java)
                    // With an album title, the subtitle joins the album artist and the size, e.g.
                    // artist "X" with 3_221_225_472 bytes gives "X · 3.0 GB". Without one, only
                    // the size is shown, or "" for a size of 0.
                    val subtitle = if (disc.albumTitle != null) {
                        buildList {
                            disc.albumArtist?.let { add(it) }
                            if (disc.sizeBytes > 0) add(formatSize(disc.sizeBytes))
                        }.joinToString(" · ")
                    } else if (disc.sizeBytes > 0) {
                        formatSize(disc.sizeBytes)
                    } else {
                        ""
                    }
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

            FavoriteCategory.TRACK -> {
                try {
                    val t = gson.fromJson(entry.dataJson, FavoriteTrack::class.java)
                    // DLNA-треки: исполнитель и альбом берутся из данных, сохранённых в избранном
                    if (t.sourceKind == "DLNA") {
                        // Joins the non-blank artist and album; if both are missing the subtitle
                        // is just "DLNA".
                        val dlnaSubtitle = listOfNotNull(
                            t.artist?.takeIf { it.isNotBlank() },
                            t.album?.takeIf { it.isNotBlank() },
                        ).joinToString(" · ").ifBlank { "DLNA" }
                        RecentFavoriteItem(
                            entry = entry,
                            title = t.name,
                            subtitle = dlnaSubtitle,
                            favicon = "",
                            artist = t.artist ?: "",
                            album = t.album ?: "",
                            artworkUri = t.artworkUri?.let { Uri.parse(it) },
                        )
                    } else {
                        // Non-DLNA tracks show only the formatted size until enrichTrackEntries
                        // replaces the item with tag data.
                        RecentFavoriteItem(
                            entry = entry,
                            title = t.name,
                            subtitle = formatSize(t.sizeBytes),
                            favicon = "",
                            artworkUri = t.artworkUri?.let { Uri.parse(it) },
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

            FavoriteCategory.FOLDER -> {
                try {
                    val f = gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java)
                    // Для DLNA-папок — отдельный подзаголовок
                    val folderSubtitle = if (f.sourceKind == "DLNA") {
                        appContext.getString(R.string.favorites_music_folder_subtitle_dlna)
                    } else {
                        appContext.getString(R.string.favorites_music_folder_subtitle)
                    }
                    // No artworkUri is set here, which lets uiState fill the card from
                    // _folderArtworkUris.
                    RecentFavoriteItem(
                        entry = entry,
                        title = f.name,
                        subtitle = folderSubtitle,
                        favicon = "",
                    )
                } catch (e: Exception) {
                    RecentFavoriteItem(
                        entry = entry,
                        title = appContext.getString(R.string.favorites_label_folder),
                        subtitle = "",
                        favicon = "",
                    )
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Утилиты
    // -----------------------------------------------------------------------

    @SuppressLint("DefaultLocale")
    private fun formatSize(bytes: Long): String {
        // The thresholds are 1_073_741_824 and 1_048_576 bytes. For example 2_147_483_648 gives
        // "2.0 GB", 5_242_880 gives "5 MB" and 900_000 gives "900000 B". Zero or negative sizes
        // give "". The decimal separator follows the default locale.
        return when {
            bytes >= 1_073_741_824 -> String.format("%.1f GB", bytes / 1_073_741_824.0)
            bytes >= 1_048_576 -> String.format("%.0f MB", bytes / 1_048_576.0)
            bytes > 0 -> "$bytes B"
            else -> ""
        }
    }

    /**
     * Находит URI обложки для DLNA-папки через UPnP browse: сначала среди элементов
     * и подпапок самой папки, затем в элементах первых подпапок. Возвращает URI или null.
     */
    internal suspend fun resolveDlnaFolderArtwork(folder: FavoriteMusicFolder): Uri? {
        // Each missing link (UDN, device, browse result) ends the search with null rather than an
        // error.
        val udn = folder.sourceId ?: return null
        val device = dlnaRepository.findDeviceByUdn(udn) ?: return null
        val result = dlnaRepository.browse(device, folder.path) ?: return null

        // Сначала обложка прямо в аудио-items папки, затем у её подпапок
        val firstCover = result.items
            .firstNotNullOfOrNull { it.artworkUri }
            ?: result.containers.firstNotNullOfOrNull { it.artworkUri }
        // The first cover found among the folder's own items wins. Subfolder covers are checked
        // only when no item has one.
        if (firstCover != null) return Uri.parse(firstCover)

        // Иначе просматриваем первые [MAX_DLNA_CARD_PROBE] подпапок.
        repeat(MAX_DLNA_CARD_PROBE) { i ->
            val containerId = result.containers.getOrNull(i)?.id ?: return@repeat
            // Subfolders are browsed one after another. An index past the container count, or a
            // failed browse, just skips that step. The return inside repeat exits the whole
            // function with the first cover found.
            val sub = dlnaRepository.browse(device, containerId) ?: return@repeat
            val cover = sub.items.firstNotNullOfOrNull { it.artworkUri }
            if (cover != null) return Uri.parse(cover)
        }
        // Null means no cover within the probed depth; the caller's attempt counter decides
        // whether it is tried again.
        return null
    }

    companion object {
        // Не повторять резолв обложки папки после столько неудачных попыток — обложки просто нет.
        private const val MAX_ARTWORK_ATTEMPTS = 3

        // Сколько подпапок DLNA-папки просматриваем в поисках обложки.
        private const val MAX_DLNA_CARD_PROBE = 5
    }
}
