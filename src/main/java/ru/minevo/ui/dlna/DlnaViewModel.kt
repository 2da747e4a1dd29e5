/*
 * Keeps the DLNA device list for the screen: each discovery run clears the list, collects the
 * repository's discover flow and folds every emitted state into base, which the UI reads as
 * uiState. Discovery starts on creation and again on retry, and the repository's discovery is
 * stopped in onCleared.
 */
package ru.minevo.ui.dlna

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.DlnaDiscoveryState
import ru.minevo.core.repository.DlnaRepository

@HiltViewModel
class DlnaViewModel @Inject constructor(
    private val repository: DlnaRepository,
) : ViewModel() {

    private val base = MutableStateFlow(DlnaUiState())
    val uiState: StateFlow<DlnaUiState> = base
        .asStateFlow()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = DlnaUiState(),
        )

    private var discoveryJob: Job? = null

    init {
        startDiscovery()
    }

    fun startDiscovery() {
        // Cancelling the previous run first stops two collectors from writing into base at once.
        discoveryJob?.cancel()
        // Clearing before the new run hides the devices from the last search.
        base.update { it.copy(devices = emptyList(), isSearching = true, error = null) }
        discoveryJob = viewModelScope.launch {
            repository.discover().collect { state ->
                when (state) {
                    // Idle only ends the search; devices and error stay as they were.
                    DlnaDiscoveryState.Idle -> base.update { it.copy(isSearching = false) }
                    DlnaDiscoveryState.Searching -> base.update { it.copy(isSearching = true, error = null) }
                    is DlnaDiscoveryState.Devices -> base.update {
                        it.copy(devices = state.list, isSearching = false, error = null)
                    }
                    is DlnaDiscoveryState.Error -> base.update {
                        // An error keeps the last device list on screen.
                        it.copy(isSearching = false, error = state.message)
                    }
                }
            }
        }
    }

    fun retry() = startDiscovery()

    override fun onCleared() {
        super.onCleared()
        repository.stopDiscovery()
    }
}
