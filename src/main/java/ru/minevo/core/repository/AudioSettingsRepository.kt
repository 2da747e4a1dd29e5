/*
 * Stores audio, library and interface preferences, each exposed as a Flow and paired with a
 * suspend setter or save method. Callers collect the Flow to follow a setting and call the
 * matching setter from a coroutine to change it. Setters return nothing, so the Flow is the only
 * way this contract offers to see the new value. USB DAC tuning, DSD handling, DSP state and
 * library choices all go through this one interface.
 */
package ru.minevo.core.repository

import kotlinx.coroutines.flow.Flow

import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.Dsd32Override
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.DspState
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.UsbDacVolumeRange

interface AudioSettingsRepository {
    /** Null while no USB DAC is chosen. */
    val usbDeviceId: Flow<String?>
    val usbDsdVolumeLock: Flow<Boolean>
    val usbQueueDepth: Flow<Int>
    val usbDacEstablishDelayMs: Flow<Int>
    /**
     * Passing null goes back to the no-DAC state that usbDeviceId reports as null.
     */
    suspend fun setUsbDeviceId(id: String?)
    suspend fun setUsbDsdVolumeLock(enabled: Boolean)
    suspend fun setUsbQueueDepth(depth: Int)
    suspend fun setUsbDacEstablishDelayMs(delayMs: Int)

    val usbDacVolumeRange: Flow<UsbDacVolumeRange>
    suspend fun setUsbDacVolumeRange(range: UsbDacVolumeRange)

    val bluetoothBypassDsp: Flow<Boolean>
    suspend fun setBluetoothBypassDsp(enabled: Boolean)

    val bluetoothSampleRateStrategy: Flow<BluetoothSampleRateStrategy>
    suspend fun setBluetoothSampleRateStrategy(strategy: BluetoothSampleRateStrategy)

    val gaplessTransitionMode: Flow<GaplessTransitionMode>
    suspend fun setGaplessTransitionMode(mode: GaplessTransitionMode)

    val dsdMode: Flow<DsdMode>
    suspend fun setDsdMode(mode: DsdMode)

    /**
     * Overrides are keyed by DAC id, so the map holds at most one override per DAC; clearing
     * removes the entry for that id.
     */
    val dsd32Overrides: Flow<Map<String, Dsd32Override>>
    suspend fun saveDsd32Override(dacId: String, override: Dsd32Override)
    suspend fun clearDsd32Override(dacId: String)

    val librarySortMode: Flow<LibrarySortMode>
    suspend fun setLibrarySortMode(mode: LibrarySortMode)

    val dapOutput: Flow<String>
    suspend fun setDapOutput(value: String)

    /**
     * DSP configuration is read and saved as one whole DspState value, not field by field.
     */
    val dspState: Flow<DspState>
    suspend fun saveDspState(state: DspState)

    /** Null while no library folder is chosen. */
    val libraryTreeUri: Flow<String?>
    /**
     * Null clears the chosen library folder, matching the null state of libraryTreeUri.
     */
    suspend fun setLibraryTreeUri(uri: String?)

    val bitPerfectEnabled: Flow<Boolean>
    suspend fun setBitPerfectEnabled(enabled: Boolean)

    /**
     * The rate mode is a plain String, unlike the enum-typed settings here, so callers must agree
     * on its values; the fixed rate is kept separately as an Int.
     */
    val sampleRateMode: Flow<String>
    suspend fun setSampleRateMode(mode: String)

    val fixedSampleRate: Flow<Int>
    suspend fun setFixedSampleRate(rate: Int)

    val colorSchemeId: Flow<String>
    suspend fun setColorSchemeId(id: String)

    val pauseOnDisconnect: Flow<Boolean>
    suspend fun setPauseOnDisconnect(enabled: Boolean)

    val autoRequestAudioFocus: Flow<Boolean>
    suspend fun setAutoRequestAudioFocus(enabled: Boolean)

    val visualizerEnabled: Flow<Boolean>
    suspend fun setVisualizerEnabled(enabled: Boolean)

    val keepAudioEngineAlive: Flow<Boolean>
    suspend fun setKeepAudioEngineAlive(enabled: Boolean)

    val vinylShowFullCover: Flow<Boolean>
    suspend fun setVinylShowFullCover(enabled: Boolean)

    val folderAutoplayEnabled: Flow<Boolean>
    suspend fun setFolderAutoplayEnabled(enabled: Boolean)

    val playerVolume: Flow<Float>
    suspend fun setPlayerVolume(volume: Float)

    val languageCode: Flow<String?>
    suspend fun setLanguageCode(code: String?)

    val usbAttachLaunchEnabled: Flow<Boolean>
    suspend fun setUsbAttachLaunchEnabled(enabled: Boolean)

    /**
     * Hidden paths form a Set, so hiding an already hidden path leaves one copy; the only removal
     * offered clears all of them at once.
     */
    val hiddenLibraryTrackPaths: Flow<Set<String>>
    suspend fun addHiddenLibraryTrackPath(path: String)
    suspend fun clearHiddenLibraryTrackPaths()
}
