package ru.minevo.data.casting

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.minevo.core.model.CastingDevice

@Singleton
class GoogleCastCapability @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Lazy initialization: SDK components are only created when Google Cast discovery
    // or a connection is first requested.
    @Volatile
    private var castPlayer: CastPlayer? = null
    @Volatile
    private var castDiscovery: CastDiscovery? = null
    @Volatile
    private var initialized = false
    @Volatile
    private var initFailed = false

    private val lock = Any()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _devices = MutableStateFlow<List<CastingDevice>>(emptyList())
    val devices: StateFlow<List<CastingDevice>> = _devices.asStateFlow()

    private var discoveryJob: Job? = null

    // Callbacks stored at start() time; the listeners installed in ensureInitialized()
    // read them when a session event arrives.
    @Volatile
    private var onStarted: ((CastingDevice) -> Unit)? = null
    @Volatile
    private var onEnded: (() -> Unit)? = null
    @Volatile
    private var onTrackEnded: (() -> Unit)? = null

    // Signals successful session start — used by connect() to confirm the session opened.
    private val sessionStarted = Channel<Unit>(Channel.CONFLATED)

    /**
     * Starts Chromecast discovery. Returns false if Google Cast is unavailable.
     * Init happens lazily inside — not during DI graph construction.
     *
     * All callbacks may be null; they are stored before SDK init, so the session
     * listeners wired during init already see them.
     */
    suspend fun start(
        onStarted: ((CastingDevice) -> Unit)?,
        onEnded: (() -> Unit)?,
        onTrackEnded: (() -> Unit)?,
    ): Boolean {
        // Stored before the availability checks, so the callbacks are replaced even when this call
        // returns false.
        this.onStarted = onStarted
        this.onEnded = onEnded
        this.onTrackEnded = onTrackEnded

        if (!isGoogleCastAvailable()) return false
        if (!ensureInitialized()) return false
        // A running discovery is kept rather than restarted; only the callbacks above change.
        if (discoveryJob?.isActive == true) return true
        val discovery = castDiscovery ?: return false
        // Clear devices from an earlier discovery so they do not linger until the first new
        // result.
        _devices.value = emptyList()
        discoveryJob = scope.launch {
            discovery.discover().collect { _devices.value = it }
        }
        return true
    }

    fun stopDiscovery() {
        // Safe to call repeatedly or when no discovery is running.
        discoveryJob?.cancel()
        discoveryJob = null
    }

    sealed class CastConnectResult {
        data object Success : CastConnectResult()
        data object DeviceNotFound : CastConnectResult()
        data object Failed : CastConnectResult()
    }

    /**
     * Selects the route through [MediaRouter] and waits for the session-started signal
     * from [CastPlayer] to confirm the Cast session has actually started. Returns
     * [CastConnectResult] to distinguish why a connection attempt failed.
     */
    suspend fun connect(device: CastingDevice.GoogleCast): CastConnectResult {
        if (!ensureInitialized()) return CastConnectResult.Failed
        val discovery = castDiscovery ?: return CastConnectResult.Failed
        discovery.selectDevice(device) ?: return CastConnectResult.DeviceNotFound
        val router = MediaRouter.getInstance(context)
        // Match by the Cast device id carried in the route extras; with no matching route the
        // result is Failed, not DeviceNotFound.
        val route = router.routes.firstOrNull { route ->
            CastDevice.getFromBundle(route.extras)?.deviceId == device.id
        } ?: return CastConnectResult.Failed
        route.select()
        // Drain any signal left over from an earlier session so the wait below only completes for
        // a session that opens after this selection.
        sessionStarted.tryReceive()
        // Wait for the session to start (signalled by CastPlayer.onSessionStarted)
        val started = withTimeoutOrNull(SESSION_START_TIMEOUT_MS) {
            sessionStarted.receive()
        }
        // A timeout after 10 s gives Failed.
        return if (started != null) CastConnectResult.Success else CastConnectResult.Failed
    }

    fun disconnect() {
        // Before init these calls do nothing, which also covers start() never having been called
        // or init having failed.
        if (!initialized) return
        castPlayer?.disconnect()
    }

    fun play() {
        if (!initialized) return
        castPlayer?.play()
    }

    fun pause() {
        if (!initialized) return
        castPlayer?.pause()
    }

    fun stop() {
        if (!initialized) return
        castPlayer?.stop()
    }

    fun seek(positionMs: Long) {
        if (!initialized) return
        castPlayer?.seek(positionMs)
    }

    suspend fun loadAndPlay(
        url: String,
        title: String,
        artist: String,
        album: String,
        artworkUrl: String?,
        autoPlay: Boolean = true,
        contentType: String = "audio/wav",
    ): Boolean {
        if (!initialized) return false
        val player = castPlayer ?: return false
        // Waits at most 20 s; a timeout gives false.
        return withTimeoutOrNull(MEDIA_LOAD_TIMEOUT_MS) {
            player.loadAndPlay(url, title, artist, album, artworkUrl, autoPlay, contentType)
        } ?: false
    }

    fun getPosition(): Long? {
        if (!initialized) return null
        return castPlayer?.getPosition()
    }

    private suspend fun isGoogleCastAvailable(): Boolean = withContext(Dispatchers.IO) {
        val status = try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        } catch (_: Throwable) {
            // Any error from the availability check is treated as Play services being absent.
            ConnectionResult.SERVICE_MISSING
        }
        // An outdated Play services version still counts as usable; only other statuses disable
        // Cast.
        status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }

    /**
     * Initializes Cast SDK components on first use.
     * Catches Throwable; a failed init is remembered and not retried.
     */
    private fun ensureInitialized(): Boolean {
        if (initialized) return true
        if (initFailed) return false

        // Double-checked locking: the volatile flags above give a lock-free fast path, and the
        // re-check here keeps two callers from both building the SDK objects.
        synchronized(lock) {
            if (initialized) return true
            if (initFailed) return false

            return try {
                val player = CastPlayer(context)
                val discovery = CastDiscovery(context)
                // Wire callbacks in the same synchronized block, before any session
                // can be opened.
                player.setListeners(
                    onStarted = { device ->
                        sessionStarted.trySend(Unit)
                        this.onStarted?.invoke(device)
                    },
                    onEnded = { this.onEnded?.invoke() },
                    onTrackEnded = { this.onTrackEnded?.invoke() },
                )
                player.startSessionListener()
                castPlayer = player
                castDiscovery = discovery
                // Set last so that any thread seeing initialized as true also sees castPlayer and
                // castDiscovery assigned.
                initialized = true
                true
            } catch (e: Throwable) {
                // Never reset, so after one failed init every later call returns false without
                // trying again.
                initFailed = true
                false
            }
        }
    }

    private companion object {
        const val SESSION_START_TIMEOUT_MS = 10_000L
        const val MEDIA_LOAD_TIMEOUT_MS = 20_000L
    }
}
