/*
 * Backs a USB DAC picker screen by merging the DAC repository's device list, permission map and
 * active device with saved audio settings and the player's current output type into a single UI
 * state. That state is shared eagerly from viewModelScope. Each user action launches a coroutine
 * that writes a setting or calls the repository. The screen then sees the change only when those
 * source flows emit again, never through local mutation.
 */
package ru.minevo.ui.usb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.DsdMode
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.UsbDacRepository
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class UsbDacPickerViewModel @Inject constructor(
    private val usbDacRepository: UsbDacRepository,
    private val audioSettings: AudioSettingsRepository,
    private val playback: PlaybackController,
) : ViewModel() {

    private val _state = MutableStateFlow(UsbDacPickerUiState())

    /**
     * The sources are grouped in nested combines because the typed combine overloads take at most
     * five flows. Nothing is emitted until every source has emitted once, so the empty initial
     * state stays visible until then.
     */
    val state: StateFlow<UsbDacPickerUiState> = combine(
        combine(
            combine(
                usbDacRepository.availableDacs,
                audioSettings.usbDeviceId,
                audioSettings.dsdMode,
                audioSettings.usbDacEstablishDelayMs,
                audioSettings.usbQueueDepth,
            ) { devices, selectedId, dsdMode, delayMs, queueDepth ->
                Quintet(devices, selectedId, dsdMode, delayMs, queueDepth)
            },
            usbDacRepository.permissionState,
            usbDacRepository.selectedDac,
        ) { s, permissions, selectedDac ->
            Triple(s, permissions, selectedDac)
        },
        combine(
            audioSettings.keepAudioEngineAlive,
            audioSettings.autoRequestAudioFocus,
            audioSettings.usbAttachLaunchEnabled,
        ) { keepAlive, autoFocus, attachLaunch ->
            EngineLifecycle(keepAlive, autoFocus, attachLaunch)
        },
        combine(
            audioSettings.dsd32Overrides,
            audioSettings.usbDeviceId,
        ) { allOverrides, id ->
            id?.let { allOverrides[it]?.dsd32 }
        },
        combine(
            playback.state,
            audioSettings.dapOutput,
        ) { playerState, output ->
            DapRoute(playerState.audioOutputType == AudioOutputType.INTERNAL_DAC, output)
        },
    ) { (s, permissions, selectedDac), lifecycle, dsd32Override, dapRoute ->
        // Permission is read from the repository's grant-state flow, keyed by
        // DAC id. Unknown entries count as not granted.
        val items = s.devices.map { UsbDacItem(it, permissions[it.id] == true) }
        // The arguments are positional and must keep the constructor's order. The fourth is true
        // only when a DAC is active and still in the device list; for example, an active DAC that
        // has been unplugged gives false.
        UsbDacPickerUiState(
            items,
            s.selectedId,
            selectedDac,
            selectedDac != null && s.devices.any { it.id == selectedDac.id },
            // Any combined emission means the saved settings have loaded.
            true,
            s.dsdMode,
            s.delayMs,
            s.queueDepth,
            lifecycle.keepAlive,
            lifecycle.autoFocus,
            lifecycle.attachLaunch,
            dsd32Override,
            dapRoute.internalDac,
            dapRoute.output,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UsbDacPickerUiState())

    /** Persist the selection and hand the device to the repository. */
    fun selectDevice(item: UsbDacItem) {
        // Both steps run in one coroutine, so the id write finishes before the repository starts
        // the selection.
        viewModelScope.launch {
            audioSettings.setUsbDeviceId(item.dac.id)
            usbDacRepository.selectDevice(item.dac)
        }
    }

    /** Ask the repository for host permission to open the device. */
    fun requestPermission(item: UsbDacItem) {
        viewModelScope.launch { usbDacRepository.requestPermission(item.dac) }
    }

    fun selectSystemRoute() {
        // This and the internal route differ only in the dapOutput value written. Both drop the
        // saved USB id and the repository's active device, so neither route leaves a USB DAC
        // selected.
        viewModelScope.launch {
            audioSettings.setUsbDeviceId(null)
            audioSettings.setDapOutput("system")
            usbDacRepository.clearSelection()
        }
    }

    fun selectInternalDacRoute() {
        viewModelScope.launch {
            audioSettings.setUsbDeviceId(null)
            audioSettings.setDapOutput("internal")
            usbDacRepository.clearSelection()
        }
    }

    /** Persist the USB DAC establishment delay. */
    fun setUsbDacEstablishDelayMs(delayMs: Int) {
        viewModelScope.launch { audioSettings.setUsbDacEstablishDelayMs(delayMs) }
    }

    fun setUsbQueueDepth(depth: Int) {
        viewModelScope.launch { audioSettings.setUsbQueueDepth(depth) }
    }

    fun setDsdMode(mode: DsdMode) {
        viewModelScope.launch { audioSettings.setDsdMode(mode) }
    }

    /** Persist whether the audio engine is kept alive. */
    fun setKeepAudioEngineAlive(enabled: Boolean) {
        viewModelScope.launch { audioSettings.setKeepAudioEngineAlive(enabled) }
    }

    /** Persist whether audio focus is requested automatically. */
    fun setAutoRequestAudioFocus(enabled: Boolean) {
        viewModelScope.launch {
            audioSettings.setAutoRequestAudioFocus(enabled)
        }
    }

    /** Enable/disable USB attach handling. */
    fun setUsbAttachLaunchEnabled(enabled: Boolean) {
        viewModelScope.launch {
            audioSettings.setUsbAttachLaunchEnabled(enabled)
        }
    }

    /** Clear the DSD-over-32 override of the currently selected DAC, if one is selected. */
    fun resetDsd32ForCurrentDac() {
        viewModelScope.launch {
            // first() takes the currently saved id once. With no device saved, the coroutine
            // returns and no override is cleared.
            val id = audioSettings.usbDeviceId.first() ?: return@launch
            audioSettings.clearDsd32Override(id)
        }
    }
}
