package ru.minevo.data.source

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext
import ru.minevo.BuildConfig
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.Dsd32Override
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.DspState
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.UsbDacVolumeRange
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.usb.UsbAttachComponentState

@Singleton
class AudioSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : AudioSettingsRepository {

    /**
     * DataStore allows only one active instance per file in a process. The store therefore depends
     * on this class staying a single instance.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "audio_settings")

    override val dsdMode: Flow<DsdMode> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_DSD_MODE]
        if (raw != null) {
            DsdMode.fromStorageKey(raw)
        } else {
            // This fallback applies the same rule as the migration, so any value emitted before
            // the migration's write matches what it will store.
            if (prefs[LEGACY_DOP_ENABLED] == true) DsdMode.DOP else DsdMode.PCM
        }
    }.onStart {
        // onStart runs for every new collector, before the first value is emitted. After the first
        // successful write, KEY_DSD_MODE exists and the migration returns immediately.
        migrateLegacyDsdModeOnce()
    }

    private suspend fun migrateLegacyDsdModeOnce() {
        val prefs = context.dataStore.data.first()
        // A stored mode always wins; the legacy flag is consulted only when no mode has been
        // written yet.
        if (prefs[KEY_DSD_MODE] != null) return

        val legacyDop = prefs[LEGACY_DOP_ENABLED] ?: false
        val migrated = if (legacyDop) DsdMode.DOP else DsdMode.PCM
        // The new key is written and the legacy key removed in one edit, so readers never see both
        // or neither.
        context.dataStore.edit { p ->
            p[KEY_DSD_MODE] = migrated.name
            p.remove(LEGACY_DOP_ENABLED)
        }
    }

    override suspend fun setDsdMode(mode: DsdMode) {
        context.dataStore.edit { it[KEY_DSD_MODE] = mode.name }
    }

    override val usbDeviceId: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_USB_DEVICE_ID]
    }

    override suspend fun setUsbDeviceId(id: String?) {
        context.dataStore.edit { prefs ->
            if (id != null) {
                // A null id removes the key, so the flow emits null again rather than a stale
                // device.
                prefs[KEY_USB_DEVICE_ID] = id
            } else {
                prefs.remove(KEY_USB_DEVICE_ID)
            }
        }
    }

    override val colorSchemeId: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_COLOR_SCHEME] ?: "warm_vinyl"
    }

    override suspend fun setColorSchemeId(id: String) {
        context.dataStore.edit { it[KEY_COLOR_SCHEME] = id }
    }

    override val sampleRateMode: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_SAMPLE_RATE_MODE] ?: "Stable"
    }

    override suspend fun setSampleRateMode(mode: String) {
        context.dataStore.edit { it[KEY_SAMPLE_RATE_MODE] = mode }
    }

    override val bitPerfectEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_BIT_PERFECT_ENABLED] ?: false
    }

    override suspend fun setBitPerfectEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_BIT_PERFECT_ENABLED] = enabled }
    }

    override val dapOutput: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_DAP_OUTPUT] ?: "system"
    }

    override suspend fun setDapOutput(value: String) {
        context.dataStore.edit { it[KEY_DAP_OUTPUT] = value }
    }

    override val fixedSampleRate: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_FIXED_SAMPLE_RATE] ?: 96000
    }

    override suspend fun setFixedSampleRate(rate: Int) {
        context.dataStore.edit { it[KEY_FIXED_SAMPLE_RATE] = rate }
    }

    override val libraryTreeUri: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_LIBRARY_TREE_URI]
    }

    override suspend fun setLibraryTreeUri(uri: String?) {
        context.dataStore.edit { prefs ->
            if (uri != null) prefs[KEY_LIBRARY_TREE_URI] = uri else prefs.remove(KEY_LIBRARY_TREE_URI)
        }
    }

    override val librarySortMode: Flow<LibrarySortMode> = context.dataStore.data.map { prefs ->
        prefs[KEY_LIBRARY_SORT_MODE]?.let { name ->
            try {
                // Any unknown or renamed name falls back to BY_NAME instead of failing the flow.
                LibrarySortMode.valueOf(name)
            } catch (_: Exception) {
                LibrarySortMode.BY_NAME
            }
        } ?: LibrarySortMode.BY_NAME
    }

    override suspend fun setLibrarySortMode(mode: LibrarySortMode) {
        context.dataStore.edit { it[KEY_LIBRARY_SORT_MODE] = mode.name }
    }

    override val folderAutoplayEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_FOLDER_AUTOPLAY_ENABLED] ?: false
    }

    override suspend fun setFolderAutoplayEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_FOLDER_AUTOPLAY_ENABLED] = enabled }
    }

    override val hiddenLibraryTrackPaths: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[KEY_HIDDEN_LIBRARY_TRACK_PATHS] ?: emptySet()
    }

    override suspend fun addHiddenLibraryTrackPath(path: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_HIDDEN_LIBRARY_TRACK_PATHS].orEmpty()
            // The value is a set, so adding a path that is already hidden leaves it unchanged.
            prefs[KEY_HIDDEN_LIBRARY_TRACK_PATHS] = current + path
        }
    }

    override suspend fun clearHiddenLibraryTrackPaths() {
        // Removing the key makes the flow emit an empty set rather than null.
        context.dataStore.edit { it.remove(KEY_HIDDEN_LIBRARY_TRACK_PATHS) }
    }

    override val pauseOnDisconnect: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_PAUSE_ON_DISCONNECT] ?: true // default true
    }

    override suspend fun setPauseOnDisconnect(enabled: Boolean) {
        context.dataStore.edit { it[KEY_PAUSE_ON_DISCONNECT] = enabled }
    }

    override val bluetoothSampleRateStrategy: Flow<BluetoothSampleRateStrategy> =
        context.dataStore.data.map { prefs ->
            BluetoothSampleRateStrategy.fromStorageKey(prefs[KEY_BT_SAMPLE_RATE_STRATEGY])
        }

    override suspend fun setBluetoothSampleRateStrategy(strategy: BluetoothSampleRateStrategy) {
        context.dataStore.edit { it[KEY_BT_SAMPLE_RATE_STRATEGY] = strategy.storageKey }
    }

    override val bluetoothBypassDsp: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_BT_BYPASS_DSP] ?: false
    }

    override suspend fun setBluetoothBypassDsp(enabled: Boolean) {
        context.dataStore.edit { it[KEY_BT_BYPASS_DSP] = enabled }
    }

    override val usbDacEstablishDelayMs: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_USB_DAC_ESTABLISH_DELAY_MS] ?: BuildConfig.DEFAULT_USB_DAC_ESTABLISH_DELAY_MS
    }

    override suspend fun setUsbDacEstablishDelayMs(delayMs: Int) {
        // The delay is clamped to 0..2000 ms on write only; the read side returns the stored value
        // or the build default unchanged. For example, 5000 is stored as 2000.
        context.dataStore.edit { it[KEY_USB_DAC_ESTABLISH_DELAY_MS] = delayMs.coerceIn(0, 2000) }
    }

    override val usbQueueDepth: Flow<Int> = context.dataStore.data.map { prefs ->
        (prefs[KEY_USB_QUEUE_DEPTH] ?: AudioConstants.USB_DIRECT_BUFFER_COUNT_DEFAULT)
            .coerceIn(AudioConstants.USB_DIRECT_BUFFER_COUNT_MIN, AudioConstants.USB_DIRECT_BUFFER_COUNT_MAX)
    }

    override suspend fun setUsbQueueDepth(depth: Int) {
        // Out-of-range depths are stored as the nearest bound.
        context.dataStore.edit { it[KEY_USB_QUEUE_DEPTH] = depth.coerceIn(AudioConstants.USB_DIRECT_BUFFER_COUNT_MIN, AudioConstants.USB_DIRECT_BUFFER_COUNT_MAX) }
    }

    override val keepAudioEngineAlive: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_KEEP_AUDIO_ENGINE_ALIVE] ?: false
    }

    override suspend fun setKeepAudioEngineAlive(enabled: Boolean) {
        context.dataStore.edit { it[KEY_KEEP_AUDIO_ENGINE_ALIVE] = enabled }
    }

    override val visualizerEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_VISUALIZER_ENABLED] ?: false
    }

    override suspend fun setVisualizerEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_VISUALIZER_ENABLED] = enabled }
    }

    override val vinylShowFullCover: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_VINYL_SHOW_FULL_COVER] ?: false
    }

    override suspend fun setVinylShowFullCover(enabled: Boolean) {
        context.dataStore.edit { it[KEY_VINYL_SHOW_FULL_COVER] = enabled }
    }

    override val autoRequestAudioFocus: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUTO_REQUEST_AUDIO_FOCUS] ?: false // default false
    }

    override suspend fun setAutoRequestAudioFocus(enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_REQUEST_AUDIO_FOCUS] = enabled }
    }

    override val languageCode: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LANGUAGE_CODE] ?: "en"
    }

    override suspend fun setLanguageCode(code: String?) {
        context.dataStore.edit { if (code != null) it[KEY_LANGUAGE_CODE] = code else it.remove(KEY_LANGUAGE_CODE) }
        // The language code is also copied into plain SharedPreferences after the DataStore write.
        // commit() blocks until the file is written, hence the IO dispatcher.
        withContext(Dispatchers.IO) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PREF_LANG, code).commit()
        }
    }

    override val gaplessTransitionMode: Flow<GaplessTransitionMode> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_GAPLESS_TRANSITION_MODE]?.let { name ->
                try {
                    // Only IllegalArgumentException is caught here; valueOf raises that for names
                    // that don't match a constant.
                    GaplessTransitionMode.valueOf(name)
                } catch (_: IllegalArgumentException) {
                    GaplessTransitionMode.GAPLESS // fallback for corrupt/legacy data
                }
            } ?: GaplessTransitionMode.GAPLESS // default: gapless
        }

    override suspend fun setGaplessTransitionMode(mode: GaplessTransitionMode) {
        context.dataStore.edit { it[KEY_GAPLESS_TRANSITION_MODE] = mode.name }
    }

    override val usbDacVolumeRange: Flow<UsbDacVolumeRange> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_USB_DAC_VOLUME_RANGE]
                ?.let { name -> runCatching { UsbDacVolumeRange.valueOf(name) }.getOrNull() }
                ?: UsbDacVolumeRange.WIDE
        }

    override suspend fun setUsbDacVolumeRange(range: UsbDacVolumeRange) {
        context.dataStore.edit { it[KEY_USB_DAC_VOLUME_RANGE] = range.name }
    }

    override val playerVolume: Flow<Float> = context.dataStore.data.map { prefs ->
        prefs[KEY_PLAYER_VOLUME] ?: 1.0f
    }

    override suspend fun setPlayerVolume(volume: Float) {
        // Volume is kept within 0..1; for example, 1.3 is stored as 1.0 and -0.2 as 0.0.
        context.dataStore.edit { it[KEY_PLAYER_VOLUME] = volume.coerceIn(0f, 1f) }
    }

    override val usbDsdVolumeLock: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_USB_DSD_VOLUME_LOCK] ?: false
    }

    override suspend fun setUsbDsdVolumeLock(enabled: Boolean) {
        context.dataStore.edit { it[KEY_USB_DSD_VOLUME_LOCK] = enabled }
    }

    override val usbAttachLaunchEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_USB_ATTACH_LAUNCH_ENABLED] ?: false
    }

    override suspend fun setUsbAttachLaunchEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_USB_ATTACH_LAUNCH_ENABLED] = enabled }
        // The component state is applied only after the flag is persisted, so the stored value
        // reflects the request even if applying it throws.
        UsbAttachComponentState.apply(context, enabled)
    }

    // Переезд legacy `enabled`/`profiles` → `overrides` идёт лениво,
    // на первом observe, см. [migrateLegacyDsd32Once].

    override val dsd32Overrides: Flow<Map<String, Dsd32Override>> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_DSD32_OVERRIDES]?.let { Dsd32OverridesCodec.decode(it) } ?: emptyMap()
        }.onStart { migrateLegacyDsd32Once() }

    override suspend fun saveDsd32Override(dacId: String, override: Dsd32Override) {
        // The read of the current encoded map and the write of the merged one happen in one edit,
        // so concurrent saves for different DACs do not overwrite each other. The current value is
        // null when nothing is stored yet.
        context.dataStore.edit { it[KEY_DSD32_OVERRIDES] = Dsd32OverridesCodec.saveOverride(it[KEY_DSD32_OVERRIDES], dacId, override) }
    }

    override suspend fun clearDsd32Override(dacId: String) {
        // Clearing goes through the codec on the stored string, so overrides for other DACs are
        // kept.
        context.dataStore.edit { it[KEY_DSD32_OVERRIDES] = Dsd32OverridesCodec.clearOverride(it[KEY_DSD32_OVERRIDES], dacId) }
    }

    private suspend fun migrateLegacyDsd32Once() {
        val prefs = context.dataStore.data.first()
        if (prefs[KEY_DSD32_MIGRATED] == true) return
        val legacyEnabled = prefs[LEGACY_DSD32_ENABLED] ?: false
        val currentDacId = prefs[KEY_USB_DEVICE_ID]
        // Включённый legacy-флаг без известного DAC переносить некуда — миграция откладывается.
        val decisionResolved = !(legacyEnabled && currentDacId == null)
        // The edit always runs, but the block returns before changing anything while the decision
        // is unresolved. KEY_DSD32_MIGRATED then stays unset, so the next observe retries once a
        // DAC id has been stored.
        context.dataStore.edit { p ->
            if (!decisionResolved) return@edit
            // Legacy profiles are read from the snapshot taken before the edit. The
            // comma-separated string is split and blanks are dropped, so "a,,b, " yields {a, b}.
            val legacyProfiles = prefs[LEGACY_DSD32_PROFILES]?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
            // The profiles key is removed whenever the decision is resolved, even when no override
            // is written below.
            p.remove(LEGACY_DSD32_PROFILES)
            // The non-null assertion below requires shouldMigrate to pass only when a DAC id is
            // known; otherwise it throws inside the edit and nothing is written.
            if (Dsd32OverrideMigration.shouldMigrate(legacyEnabled, currentDacId)) {
                p[KEY_DSD32_OVERRIDES] = Dsd32OverridesCodec.encodeLegacy(legacyEnabled, legacyProfiles, currentDacId!!)
                // The legacy enabled flag is cleared only when its value has been carried into the
                // overrides.
                p.remove(LEGACY_DSD32_ENABLED)
            }
            // Setting this marker makes every later call return early at the KEY_DSD32_MIGRATED
            // check.
            p[KEY_DSD32_MIGRATED] = true
        }
    }

    override val dspState: Flow<DspState> = context.dataStore.data.map { prefs ->
        prefs[KEY_DSP_STATE]?.let { DspState.fromStorageString(it) } ?: DspState()
    }

    override suspend fun saveDspState(state: DspState) {
        context.dataStore.edit { it[KEY_DSP_STATE] = state.toStorageString() }
    }

    companion object {
        // SharedPreferences, куда дублируется выбранный код языка
        const val PREFS_NAME = "app_locale"
        const val PREF_LANG = "language_code"
        /**
         * This key is read only for the DSD mode fallback and migration, and the migration removes
         * it.
         */
        internal val LEGACY_DOP_ENABLED = booleanPreferencesKey("dop_enabled")
        internal val KEY_DSD_MODE = stringPreferencesKey("dsd_mode")
        internal val KEY_USB_DEVICE_ID = stringPreferencesKey("usb_device_id")
        internal val KEY_COLOR_SCHEME = stringPreferencesKey("color_scheme_id")
        internal val KEY_SAMPLE_RATE_MODE = stringPreferencesKey("sample_rate_mode")
        internal val KEY_FIXED_SAMPLE_RATE = intPreferencesKey("fixed_sample_rate")
        internal val KEY_BIT_PERFECT_ENABLED = booleanPreferencesKey("bit_perfect_enabled")
        internal val KEY_DAP_OUTPUT = stringPreferencesKey("dap_output")
        internal val KEY_LIBRARY_TREE_URI = stringPreferencesKey("library_tree_uri")
        internal val KEY_LIBRARY_SORT_MODE = stringPreferencesKey("library_sort_mode")
        internal val KEY_HIDDEN_LIBRARY_TRACK_PATHS = stringSetPreferencesKey("hidden_library_track_paths")
        internal val KEY_FOLDER_AUTOPLAY_ENABLED = booleanPreferencesKey("folder_autoplay_enabled")
        internal val KEY_PAUSE_ON_DISCONNECT = booleanPreferencesKey("pause_on_disconnect")
        internal val KEY_BT_SAMPLE_RATE_STRATEGY = stringPreferencesKey("bt_sample_rate_strategy")
        internal val KEY_BT_BYPASS_DSP = booleanPreferencesKey("bt_bypass_dsp")
        internal val KEY_USB_DAC_ESTABLISH_DELAY_MS = intPreferencesKey("usb_dac_establish_delay_ms")
        internal val KEY_USB_QUEUE_DEPTH = intPreferencesKey("usb_queue_depth")
        internal val KEY_KEEP_AUDIO_ENGINE_ALIVE = booleanPreferencesKey("keep_audio_engine_alive")
        internal val KEY_VISUALIZER_ENABLED = booleanPreferencesKey("visualizer_enabled")
        internal val KEY_VINYL_SHOW_FULL_COVER = booleanPreferencesKey("vinyl_show_full_cover")
        internal val KEY_AUTO_REQUEST_AUDIO_FOCUS = booleanPreferencesKey("auto_request_audio_focus")
        internal val KEY_LANGUAGE_CODE = stringPreferencesKey("language_code")
        internal val KEY_GAPLESS_TRANSITION_MODE = stringPreferencesKey("gapless_transition_mode")
        internal val KEY_USB_DAC_VOLUME_RANGE = stringPreferencesKey("usb_dac_volume_range")
        internal val KEY_PLAYER_VOLUME = floatPreferencesKey("player_volume")
        internal val KEY_USB_DSD_VOLUME_LOCK = booleanPreferencesKey("usb_dsd_volume_lock")
        internal val KEY_USB_ATTACH_LAUNCH_ENABLED = booleanPreferencesKey("usb_attach_launch_enabled")

        // Legacy ключи DSD32, используются миграцией.
        internal val LEGACY_DSD32_ENABLED = booleanPreferencesKey("dsd32_enabled")
        /**
         * The old profiles are stored as one comma-separated string.
         */
        internal val LEGACY_DSD32_PROFILES = stringPreferencesKey("dsd32_profiles")
        internal val KEY_DSD32_OVERRIDES = stringPreferencesKey("dsd32_overrides")
        /**
         * Set once the DSD32 migration has reached a decision; it stays unset while the migration
         * is deferred.
         */
        internal val KEY_DSD32_MIGRATED = booleanPreferencesKey("dsd32_overrides_migrated")
        internal val KEY_DSP_STATE = stringPreferencesKey("dsp_state")

    }
}
