/*
 * Merges three sources into one WifiUiState stream for the UI: discovery results, connection state
 * and playback state. Each source has its own collector, and each collector changes only its own
 * fields through an atomic update. Discovery starts as soon as the ViewModel is created. The
 * commands launch repository calls in viewModelScope, and connect also turns a thrown exception
 * into a connection error state.
 */
package ru.minevo.ui.wifi

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.CastingDiscoveryState
import ru.minevo.core.repository.CastingRepository
import ru.minevo.ui.player.PlaybackController

/**
 * ViewModel для списка Wi-Fi устройств.
 *
 * Подписывается на discoveryState и connectionState из [CastingRepository]
 * и на состояние воспроизведения из [PlaybackController],
 * хранит список найденных устройств и активное подключение.
 */
@HiltViewModel
class WifiViewModel @Inject constructor(
    private val castingRepository: CastingRepository,
    private val playbackController: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(WifiUiState())
    val state: StateFlow<WifiUiState> = _state.asStateFlow()

    init {
        // Each collect suspends for as long as its flow keeps emitting, so each one needs its own
        // coroutine or the later collectors would never start.
        viewModelScope.launch {
            castingRepository.discoveryState.collect { ds ->
                _state.update { s ->
                    when (ds) {
                        CastingDiscoveryState.Idle -> s.copy(isSearching = false, error = null)
                        // Searching empties the list so that results from the previous scan are
                        // not shown. Error keeps the old list and only sets the message.
                        CastingDiscoveryState.Searching -> s.copy(isSearching = true, devices = emptyList(), error = null)
                        is CastingDiscoveryState.Devices -> s.copy(isSearching = false, devices = ds.list, error = null)
                        is CastingDiscoveryState.Error -> s.copy(isSearching = false, error = ds.message)
                    }
                }
            }
        }
        viewModelScope.launch {
            castingRepository.connectionState.collect { cs ->
                _state.update { it.copy(connectionState = cs) }
            }
        }
        viewModelScope.launch {
            playbackController.state.collect { pb ->
                _state.update { it.copy(isPlaying = pb.isPlaying) }
            }
        }
        startDiscovery()
    }

    fun startDiscovery() {
        viewModelScope.launch { castingRepository.startDiscovery() }
    }

    fun connect(device: CastingDevice) {
        viewModelScope.launch {
            // The name is stored before the suspending call so that the UI can mark which device
            // is pending.
            _state.update { it.copy(connectingDevice = device.name) }
            try {
                castingRepository.connect(device)
            } catch (e: Exception) {
                Log.w("WifiViewModel", "connect failed: ${e.message}")
                // A null message falls back to fixed text. A later connectionState emission
                // overwrites this value, because both write the same field.
                _state.update { it.copy(connectionState = CastingConnectionState.Error(e.message ?: "connect failed")) }
            }
        }
    }

    fun disconnect() {
        viewModelScope.launch { castingRepository.disconnect() }
    }

    fun play() {
        viewModelScope.launch { castingRepository.play() }
    }

    fun pause() {
        viewModelScope.launch { castingRepository.pause() }
    }

    fun togglePlayPause() {
        // Unlike play and pause, this toggle goes through PlaybackController and runs
        // synchronously, with no coroutine.
        playbackController.playPause()
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled here, so detach the job to let the stop run
        viewModelScope.launch(NonCancellable) { castingRepository.stopDiscovery() }
    }
}
