/*
 * Backs the radio screen: a private base state holds the query, filters, server choices and paged
 * station list, and uiState merges it with the current radio track and the favourite station ids.
 * Each query or filter change starts a repository search, and loadMore appends the next page. Only
 * one search runs at a time, because search and the debounce both cancel the job stored in
 * searchJob before starting their own. Construction loads the filter options and runs the first
 * search.
 */
package ru.minevo.ui.radio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.RadioStation
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.RadioStationRepository
import ru.minevo.ui.player.PlaybackController

/**
 * Serves both as the request limit and as the threshold for deciding whether another page exists.
 */
private const val PAGE_SIZE = 200

@HiltViewModel
class RadioViewModel @Inject constructor(
    private val repository: RadioStationRepository,
    private val playback: PlaybackController,
    private val favoritesRepository: FavoritesRepository
) : ViewModel() {

    private val base = MutableStateFlow(RadioUiState())
    private var searchJob: Job? = null

    /**
     * Playback emissions that keep the same current track are dropped, so only a track change
     * recomputes the state. playingStationId is set only when that track's source kind is RADIO.
     */
    val uiState: StateFlow<RadioUiState> = combine(
        base,
        playback.state.distinctUntilChanged { a, b -> a.currentTrack == b.currentTrack },
        favoritesRepository.getFavoriteRadioStationIds()
    ) { state, pb, favIds ->
        state.copy(
            playingStationId = pb.currentTrack?.takeIf { it.sourceKind == MusicSourceKind.RADIO }?.id,
            favoriteStationIds = favIds
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RadioUiState())

    init {
        loadFilters()
        search(reset = true)
    }

    fun onQueryChanged(q: String) {
        base.update { it.copy(query = q) }
        debouncedSearch()
    }

    fun onBitrateChanged(bitrate: Int) {
        base.update { it.copy(minBitrate = bitrate) }
        search(reset = true)
    }

    fun onCountryChanged(country: String?) {
        base.update { it.copy(selectedCountry = country) }
        search(reset = true)
    }

    fun onTagChanged(tag: String?) {
        val current = base.value.selectedTag
        // Choosing the tag that is already selected clears it: with "jazz" selected, passing
        // "jazz" sets null.
        base.update { it.copy(selectedTag = if (current == tag) null else tag) }
        search(reset = true)
    }

    fun onServerChanged(url: String) {
        repository.setServer(url)
        base.update { it.copy(currentServer = url, showServerDialog = false) }
        search(reset = true)
    }

    fun onShowServerDialog(show: Boolean) {
        base.update { it.copy(showServerDialog = show) }
    }

    fun playStation(station: RadioStation) {
        playback.playRadioStation(station)
    }

    fun toggleFavorite(station: RadioStation) {
        viewModelScope.launch {
            // Favourite status is looked up by stationUuid in the merged uiState, not in base.
            val isFav = uiState.value.favoriteStationIds.contains(station.stationUuid)
            if (isFav) {
                favoritesRepository.removeRadioStation(station.stationUuid)
            } else {
                favoritesRepository.addRadioStation(station)
            }
        }
    }

    fun loadMore() {
        search(reset = false)
    }

    /**
     * A reset starts at offset 0; otherwise the offset is the number of stations already loaded,
     * so 200 loaded stations request offset 200. A blank query and a bitrate of 0 are sent as
     * null, meaning no filter.
     */
    fun search(reset: Boolean) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val s = base.value
            val offset = if (reset) 0 else s.stations.size
            base.update { it.copy(isLoading = true, error = null) }
            try {
                val newStations = repository.searchStations(
                    query = s.query.ifBlank { null },
                    country = s.selectedCountry,
                    tag = s.selectedTag,
                    minBitrate = s.minBitrate.takeIf { it > 0 },
                    limit = PAGE_SIZE,
                    offset = offset
                )
                // Results are appended to the list as it stands at completion. A full page (200)
                // sets hasMore, while a short page such as 137 clears it.
                base.update { state ->
                    val all = if (reset) newStations else state.stations + newStations
                    state.copy(
                        stations = all,
                        isLoading = false,
                        hasMore = newStations.size >= PAGE_SIZE
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a superseded search records no error; the
                // search replacing it sets isLoading itself.
                throw e
            } catch (e: Exception) {
                base.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    private fun loadFilters() {
        viewModelScope.launch {
            // The three lookups run one after another, and their results are written in a single
            // update. A null current server becomes an empty string.
            val countries = repository.getCountries()
            val tags = repository.getTags()
            val servers = repository.getServers()
            base.update {
                it.copy(countries = countries, tags = tags, servers = servers, currentServer = repository.getCurrentServer().orEmpty())
            }
        }
    }

    // Waits briefly after typing so a search runs only once the query settles.
    private fun debouncedSearch() {
        // The debounce shares searchJob with search, so each keystroke cancels both the pending
        // delay and any running search.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(400)
            search(reset = true)
        }
    }
}
