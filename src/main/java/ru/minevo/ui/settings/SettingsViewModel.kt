/*
 * Mirrors saved audio and app settings, USB DAC presence and the playback device name into one
 * immutable SettingsUiState that the settings screen observes, and turns user actions into writes
 * back to those sources. Each source is collected in its own viewModelScope coroutine, and each
 * collector copies only its own field through update, so emissions from different flows do not
 * overwrite each other's fields. Most setters only persist the value, and the screen sees the
 * change when the repository flow emits it again. Some setters also push the value to the player,
 * or patch fields that no flow carries, such as cache size, the restart flag and the diagnostics
 * message.
 */
package ru.minevo.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.core.model.UsbDacVolumeRange
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.CacheManager
import ru.minevo.core.repository.DiagnosticsRepository
import ru.minevo.core.repository.UsbDacRepository
import ru.minevo.ui.AppLocale
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController
import ru.minevo.ui.theme.ThemeState

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val audioSettings: AudioSettingsRepository,
    private val cacheManager: CacheManager,
    private val playback: PlaybackController,
    private val diagnostics: DiagnosticsRepository,
    private val usbDacRepository: UsbDacRepository,
) : ViewModel() {

    /**
     * Writable state; every write in this class goes through update, which applies the copy to the
     * latest value and so avoids lost updates between coroutines.
     */
    internal val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Until a flow first emits, its field keeps the default from SettingsUiState(); the collectors
     * run until the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            audioSettings.dsdMode.collect { mode ->
                _state.update { it.copy(dsdMode = mode) }
            }
        }
        viewModelScope.launch {
            audioSettings.colorSchemeId.collect { id ->
                _state.update { it.copy(colorSchemeId = id) }
            }
        }
        viewModelScope.launch {
            audioSettings.sampleRateMode.collect { mode ->
                _state.update { it.copy(sampleRateMode = mode) }
            }
        }
        viewModelScope.launch {
            audioSettings.fixedSampleRate.collect { rate ->
                _state.update { it.copy(fixedSampleRate = rate) }
            }
        }
        viewModelScope.launch {
            audioSettings.bitPerfectEnabled.collect { enabled ->
                _state.update { it.copy(bitPerfectEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            // A DAC counts as connected only while a current device is present, meaning the current
            // value is not null; bit perfect needs such a device.
            usbDacRepository.currentDac.collect { dac ->
                _state.update { it.copy(dacConnected = dac != null) }
            }
        }
        // Collects the same flow as the collector above, but fills the name field; when no DAC is
        // present the name becomes null.
        viewModelScope.launch {
            usbDacRepository.currentDac.collect { dac ->
                _state.update { it.copy(selectedDacName = dac?.displayName) }
            }
        }
        viewModelScope.launch {
            audioSettings.pauseOnDisconnect.collect { enabled ->
                _state.update { it.copy(pauseOnDisconnect = enabled) }
            }
        }
        viewModelScope.launch {
            audioSettings.visualizerEnabled.collect { enabled ->
                _state.update { it.copy(visualizerEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            audioSettings.bluetoothSampleRateStrategy.collect { strategy ->
                _state.update { it.copy(btSampleRateStrategy = strategy) }
            }
        }
        viewModelScope.launch {
            audioSettings.bluetoothBypassDsp.collect { enabled ->
                _state.update { it.copy(btBypassDsp = enabled) }
            }
        }
        viewModelScope.launch {
            // A null device name from the player becomes an empty string, so this field is never
            // null.
            playback.state.collect { ps ->
                _state.update { it.copy(activeDeviceName = ps.activeDeviceName.orEmpty()) }
            }
        }
        viewModelScope.launch {
            audioSettings.usbDacEstablishDelayMs.collect { delayMs ->
                _state.update { it.copy(usbDacEstablishDelayMs = delayMs) }
            }
        }
        viewModelScope.launch {
            audioSettings.usbQueueDepth.collect { depth ->
                _state.update { it.copy(usbQueueDepth = depth) }
            }
        }
        viewModelScope.launch {
            // A null code from storage keeps whatever language code the state already holds
            // instead of clearing it.
            audioSettings.languageCode.collect { code ->
                _state.update { it.copy(languageCode = code ?: it.languageCode) }
            }
        }
        viewModelScope.launch {
            audioSettings.gaplessTransitionMode.collect { mode ->
                _state.update { it.copy(gaplessTransitionMode = mode) }
            }
        }
        viewModelScope.launch {
            audioSettings.usbDacVolumeRange.collect { range ->
                _state.update { it.copy(usbDacVolumeRange = range) }
            }
        }
        viewModelScope.launch {
            audioSettings.usbDsdVolumeLock.collect { enabled ->
                _state.update { it.copy(usbDsdVolumeLock = enabled) }
            }
        }
        refreshCacheSize()
    }

    fun setDsdMode(mode: DsdMode) {
        viewModelScope.launch { audioSettings.setDsdMode(mode) }
    }

    fun setColorScheme(id: String) {
        // Persist the scheme first, then apply it to ThemeState.
        viewModelScope.launch {
            audioSettings.setColorSchemeId(id)
            ThemeState.setSchemeId(id)
        }
    }

    /**
     * The mode is a plain string; only "fixed" has special meaning here.
     */
    fun setSampleRateMode(mode: String) {
        viewModelScope.launch {
            // Sample rate mode is locked while bit perfect is enabled.
            if (_state.value.bitPerfectEnabled) return@launch
            audioSettings.setSampleRateMode(mode)
            // The player takes an int code: "fixed" maps to 1, and every other string, including
            // "auto", maps to 0.
            playback.setSampleRateMode(if (mode == "fixed") 1 else 0)
        }
    }

    /**
     * The flag is saved first; turning bit perfect off leaves the sample rate mode at whatever it
     * is and does not restore an earlier fixed mode.
     */
    fun setBitPerfectEnabled(enabled: Boolean) {
        viewModelScope.launch {
            audioSettings.setBitPerfectEnabled(enabled)
            // Enabling bit perfect forces sample rate mode to "auto".
            if (enabled) {
                audioSettings.setSampleRateMode("auto")
                playback.setSampleRateMode(0)
                // Reflect the forced auto mode in UI state.
                _state.update { it.copy(sampleRateMode = "auto") }
            }
        }
    }

    fun setFixedSampleRate(rate: Int) {
        // The rate is saved and then sent to the player unchanged; no range check happens here.
        viewModelScope.launch { audioSettings.setFixedSampleRate(rate); playback.setFixedSampleRate(rate) }
    }

    fun clearCache() {
        // Disk work runs on the IO dispatcher and not on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            cacheManager.clearAll()
            // The size is read after clearing, so it shows whatever is left; for example,
            // 5,242,880 bytes become 5.0 MB (1024 × 1024 bytes per MB).
            val sizeMb = cacheManager.getCacheSizeBytes() / (1024f * 1024f)
            _state.update { it.copy(cacheSizeMb = sizeMb, cacheCleared = true) }
        }
    }

    /**
     * Called once from init and again whenever the screen wants a fresh figure; no flow provides
     * this value.
     */
    fun refreshCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            val sizeMb = cacheManager.getCacheSizeBytes() / (1024f * 1024f)
            _state.update { it.copy(cacheSizeMb = sizeMb) }
        }
    }

    fun setPauseOnDisconnect(enabled: Boolean) {
        viewModelScope.launch { audioSettings.setPauseOnDisconnect(enabled) }
    }

    fun setVisualizerEnabled(enabled: Boolean) {
        viewModelScope.launch { audioSettings.setVisualizerEnabled(enabled) }
    }

    fun setBtSampleRateStrategy(strategy: BluetoothSampleRateStrategy) {
        viewModelScope.launch { audioSettings.setBluetoothSampleRateStrategy(strategy) }
    }

    fun setBtBypassDsp(enabled: Boolean) {
        viewModelScope.launch { audioSettings.setBluetoothBypassDsp(enabled) }
    }

    fun setUsbDacEstablishDelayMs(delayMs: Int) {
        viewModelScope.launch { audioSettings.setUsbDacEstablishDelayMs(delayMs) }
    }

    fun setUsbQueueDepth(depth: Int) {
        viewModelScope.launch { audioSettings.setUsbQueueDepth(depth) }
    }

    fun setLanguageCode(code: String) {
        viewModelScope.launch {
            audioSettings.setLanguageCode(code)
            // The locale is applied right away, but restartRequired stays true until
            // onRestartHandled is called.
            AppLocale.init(code)
            // The state is set directly, so the screen does not have to wait for the languageCode
            // flow to emit.
            _state.update { it.copy(languageCode = code, restartRequired = true) }
        }
    }

    fun setGaplessTransitionMode(mode: GaplessTransitionMode) {
        viewModelScope.launch {
            audioSettings.setGaplessTransitionMode(mode)
            // The player gets the mode's native value and its gap in milliseconds, after the mode
            // has been saved.
            playback.setGaplessParams(mode.native, mode.gapMs)
        }
    }

    fun setUsbDacVolumeRange(range: UsbDacVolumeRange) {
        viewModelScope.launch { audioSettings.setUsbDacVolumeRange(range) }
    }

    fun setUsbDsdVolumeLock(enabled: Boolean) {
        viewModelScope.launch { audioSettings.setUsbDsdVolumeLock(enabled) }
    }

    /**
     * The screen calls this after it acts on the restart request, so the prompt is not shown
     * again.
     */
    fun onRestartHandled() {
        _state.update { it.copy(restartRequired = false) }
    }

    fun exportDiagnostics() {
        // The export runs on IO; success and failure both end up as a single message string in
        // diagMessage.
        viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                diagnostics.exportDiagnostics()
            } catch (e: Exception) {
                // Any Exception becomes a formatted error string; a null exception message is
                // passed as an empty string.
                context.getString(R.string.settings_error_format, e.message ?: "")
            }
            _state.update { it.copy(diagMessage = result) }
        }
    }

    /**
     * Called after the screen has shown the message; setting it to null hides it until the next
     * export.
     */
    fun clearDiagMessage() {
        _state.update { it.copy(diagMessage = null) }
    }
}
