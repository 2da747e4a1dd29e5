package ru.minevo.playback

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.UsbDac
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.data.UsbDescriptorDiagnostics
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager
import ru.minevo.usb.UsbDescriptorDump

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val audioSettings: AudioSettingsRepository,
    private val usbDacManager: UsbDacManager,
    private val usbDescriptorDiagnostics: UsbDescriptorDiagnostics,
    @ApplicationContext private val appContext: Context
) : PlaybackController {

    companion object {
        private const val TAG = "EnginePlayer"
    }

    enum class BackendSetup { USB_READY, SYSTEM_OK, DAC_UNAVAILABLE }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs
     * launches at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Set once the missing-DAC warning has been shown.
    @Volatile private var hasShownDacMissing = false

    // DAC id awaiting USB permission; playback resumes once it is granted.
    @Volatile private var pendingUsbPermissionDacId: String? = null

    // Descriptor dump cached per connection key.
    private data class DescriptorCache(val key: String, val dump: UsbDescriptorDump)
    private val descriptorCache = AtomicReference<DescriptorCache?>(null)

    /**
     * -1 means no raw fd is held.
     */
    private val cachedRawFd = AtomicInteger(-1)
    @Volatile private var cachedConnDacId: String? = null
    @Volatile private var cachedConnNode: String? = null

    private var usbConnection: UsbDeviceConnection? = null

    private fun connectionDescriptors(
        key: String, cacheable: Boolean, dac: UsbDac
    ): UsbDescriptorDump? {
        // A cache hit skips the logging and diagnostics recording below, so those run only when
        // descriptors are actually fetched.
        descriptorCache.get()?.let { cache ->
            if (cache.key == key) return cache.dump
        }
        val dump = usbDacManager.getFullDescriptors(dac) ?: return null
        // Only full dumps are cached, so a partial dump is fetched again on the next call.
        if (cacheable && dump.isFull) descriptorCache.set(DescriptorCache(key, dump))
        Log.i(TAG, "configureUsbBackend: descriptors ${dump.blob.size} bytes, source=${dump.source}, activeConfig=${dump.activeConfig}")
        usbDescriptorDiagnostics.record(dump.blob, dump.source, dump.activeConfig)
        return dump
    }

    /**
     * Close a raw fd, ignoring any failure.
     */
    private fun closeRawFd(fd: Int) {
        if (fd < 0) return
        // adoptFd takes ownership of the raw fd, so close() closes the fd itself.
        runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
    }

    /** Release all cached raw-FD state. */
    private fun releaseCachedRawFd() {
        cachedConnDacId = null
        cachedConnNode = null
        descriptorCache.set(null)
        // getAndSet leaves -1 behind, so two concurrent releases cannot close the same fd twice;
        // the loser sees -1 and returns early.
        closeRawFd(cachedRawFd.getAndSet(-1))
    }

    /**
     * Detaches the USB connection from the engine, then releases the cached fd
     * state and closes the connection.
     */
    internal suspend fun AudioEngine.TransitionLease.closeUsbConnection() {
        // The engine is detached before the fd is closed, so the engine never holds a descriptor
        // that has already been closed underneath it.
        setUsbConnection(-1)
        releaseCachedRawFd()
        usbConnection?.let { connection -> runCatching { connection.close() } }
        usbConnection = null
    }

    @Volatile private var btOverrideActive = false
    @Volatile private var preBtDspEnabled = false
    @Volatile private var btDspBypassActive = false
    private var appliedBtRate = 0       // actual rate pushed to engine for BT

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state

    internal fun resumeAfterUsbPermission() {
        val pendingId = pendingUsbPermissionDacId ?: return
        // Guard: only resume if the permission was granted for the DAC that was originally pending.
        val dac = usbDacManager.currentDac.value ?: return
        val vidPid = UsbDacManager.parseDeviceId(pendingId)
        // A DAC also matches when its id differs but its vendor and product ids equal those parsed
        // from the pending id.
        val dacMatchesPending = dac.id == pendingId ||
            (vidPid != null && dac.vendorId == vidPid.first && dac.productId == vidPid.second)
        if (!dacMatchesPending) return
        if (!usbDacManager.hasPermission(dac)) return
        if (_state.value.isPlaying || _state.value.isCasting) return
        if (_state.value.currentTrack == null) return

        // Cleared before the transition so a repeated call cannot resume playback a second time.
        pendingUsbPermissionDacId = null
        Log.i(TAG, "USB permission granted, resuming playback for ${dac.displayName}")
        transition("usb_permission") {
            try {
                val backend = configureUsbBackend()
                // When the DAC is unavailable, playback state is left untouched and isPlaying
                // stays false.
                if (backend == BackendSetup.DAC_UNAVAILABLE) return@transition
                requestAudioFocus()
                resetStream()
                play()
                startPlaybackService()
                _state.update { it.copy(isPlaying = true) }
                startPositionTicker()
            } catch (e: CancellationException) {
                throw e  // never swallow cancellation — breaks structured concurrency
            } catch (e: Exception) {
                Log.e(TAG, "resume after usb permission failed: ${e.message}", e)
                _state.update { it.copy(isPlaying = false) }
            }
        }
    }

    /**
     * Shows a one-time warning that the selected USB DAC is missing.
     */
    internal fun warnDacMissingIfNew() {
        if (hasShownDacMissing) return
        val selectedDac = usbDacManager.selectedDac.value ?: return
        // The flag is set only once a selected DAC exists, so the warning can still appear later
        // if none was selected yet.
        hasShownDacMissing = true
        _state.update {
            it.copy(
                errorMessage = appContext.getString(
                    ru.minevo.R.string.app_usb_dac_missing,
                    selectedDac.displayName
                )
            )
        }
    }

    /**
     * Applies the Bluetooth rate override when routing to A2DP. When routing
     * leaves Bluetooth, restores the user's DSD, sample rate and DSP settings.
     */
    internal fun applyBluetoothRouting(outputType: AudioOutputType) {
        if (outputType == AudioOutputType.BLUETOOTH_A2DP) {
            if (!btOverrideActive) {
                btOverrideActive = true
                Log.i(TAG, "BT routing active")
            }
            // The rate override is relaunched on every A2DP call, even when routing was already
            // active.
            scope.launch { applyBtRateOverride() }
        } else if (outputType != AudioOutputType.BLUETOOTH_A2DP && btOverrideActive) {
            btOverrideActive = false
            // Reset so the next Bluetooth session pushes its rate again.
            appliedBtRate = 0
            // Restore DSD, sample rate and DSP from the persisted user settings.
            scope.launch {
                val userDsd = audioSettings.dsdMode.first()
                val userSrMode = audioSettings.sampleRateMode.first()
                val userFixedRate = audioSettings.fixedSampleRate.first()
                val dsp = preBtDspEnabled
                Log.i(TAG, "BT routing released — restoring: DSD=$userDsd, mode=$userSrMode, rate=$userFixedRate, DSP=$dsp")
                applyDsdModeToEngine(userDsd)
                // "fixed" maps to 1; any other mode maps to 0.
                engine.setSampleRateMode(if (userSrMode == "fixed") 1 else 0)
                engine.setFixedSampleRate(userFixedRate)
                btDspBypassActive = false
                // DSP comes from the snapshot taken before Bluetooth, not from persisted settings.
                engine.setDspGlobalEnabled(preBtDspEnabled)
            }
        }
    }

}
