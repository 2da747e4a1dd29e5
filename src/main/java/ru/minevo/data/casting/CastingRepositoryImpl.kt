/*
 * Merges Google Cast devices and DLNA/UPnP renderers into one discovery state and one connection
 * state, and sends each media command to the protocol of the connected device. startDiscovery runs
 * a merging collector plus Cast, active DLNA and passive DLNA scans in a scope on the main
 * dispatcher, and DLNA finds collect in _dlnaDevices. connect publishes Connecting and then either
 * starts the local HTTP proxy and opens a Cast session, or enriches the DLNA renderer, starts the
 * proxy and records the renderer in connectedDevice. Every playback, position and loading call
 * dispatches on connectedDevice and does nothing, or returns null or false, when it is null.
 * setProxyFile fills the proxy's current-file fields before pointing the device at the proxy URL,
 * so it only reaches a device after a successful connect.
 */
package ru.minevo.data.casting

import android.content.Context
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import okhttp3.OkHttpClient
import ru.minevo.R
import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.CastingDiscoveryState
import ru.minevo.core.repository.CastingRepository

/**
 * Implementation of [CastingRepository] that unifies:
 * - **Google Cast**
 * - **DLNA/UPnP** renderers
 */
@Singleton
class CastingRepositoryImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val castCapability: Provider<GoogleCastCapability>,
    private val proxySourceResolver: ProxySourceResolver
) : CastingRepository {

    /**
     * SupervisorJob keeps one failing scan from cancelling its siblings. Main.immediate runs every
     * collector on the single main thread, which serialises the read-then-write updates of
     * _dlnaDevices.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Kept so that a later startDiscovery or stopDiscovery can cancel the running discovery.
     */
    private var discoveryJob: Job? = null
    /**
     * combineJob is launched in scope rather than inside discoveryJob, so it is not a child of
     * discoveryJob and must be cancelled separately.
     */
    private var combineJob: Job? = null

    /**
     * Connects time out after 10 s and reads after 15 s, and a whole call is capped at 20 s. The
     * client is used only by avTransport.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Created once per instance, and the class is a singleton, so one proxy instance backs every
     * connection and every loaded track.
     */
    internal val dlnaDiscovery = DlnaRendererDiscovery(appContext)
    internal val avTransport = DlnaAvTransportController(okHttpClient, appContext)
    internal val httpProxy = LocalHttpProxy(appContext)

    /**
     * Idle until the first startDiscovery; stopDiscovery does not reset it, so the last published
     * value remains after stopping.
     */
    internal val _discoveryState = MutableStateFlow<CastingDiscoveryState>(
        CastingDiscoveryState.Idle
    )
    override val discoveryState: StateFlow<CastingDiscoveryState> = _discoveryState.asStateFlow()

    /**
     * Set to Connecting by connect, to Error or Connected by connectDlna, and back to Disconnected
     * by disconnect. For Cast, connectCast only reads Connected back and writes Error.
     */
    internal val _connectionState = MutableStateFlow<CastingConnectionState>(
        CastingConnectionState.Disconnected
    )
    override val connectionState: StateFlow<CastingConnectionState> = _connectionState.asStateFlow()

    /** Tracks the currently connected device; null when idle. */
    internal var connectedDevice: CastingDevice? = null

    // ── Discovery ───────────────────────────────────────────────────────────

    override suspend fun startDiscovery() {
        // Cancelling both jobs first stops repeated calls from leaving duplicate collectors
        // writing the same state.
        discoveryJob?.cancel()
        combineJob?.cancel()
        discoveryJob = scope.launch {
            _discoveryState.value = CastingDiscoveryState.Searching
            // Clearing the DLNA list makes renderers from an earlier run disappear until they are
            // found again.
            _dlnaDevices.value = emptyList()

            // Combine devices from all available protocols
            combineJob = scope.launch {
                // combine emits only after both sources have produced a value. From then on, each
                // change in either source publishes the merged list; while it is empty the state
                // stays Searching.
                combine(
                    castCapability.get().devices,
                    _dlnaDevices
                ) { cast, dlna ->
                    (cast + dlna).distinctBy { it.id }
                }.collect { devices ->
                    _discoveryState.value = if (devices.isNotEmpty()) {
                        // The list is already de-duplicated: distinctBy keeps the first entry per
                        // id and Cast devices come first. For example, cast [a] and dlna [a', b]
                        // give [a, b].
                        CastingDiscoveryState.Devices(devices)
                    } else {
                        CastingDiscoveryState.Searching
                    }
                }
            }

            // Google Cast discovery; without Play services it reports no devices
            launch { startCastCapability(this@CastingRepositoryImpl) }

            // Active DLNA/SSDP discovery, each renderer enriched with its description
            launch { startDlnaDiscovery(this@CastingRepositoryImpl) }

            // Passive DLNA/SSDP scan
            launch {
                dlnaDiscovery.scanNotify().collect { device ->
                    val currentList = _dlnaDevices.value.toMutableList()
                    // The first device seen with a given id is kept, and later announcements with
                    // that id are ignored. The collector body does not suspend between the read
                    // and the write, so it never overwrites another addition.
                    if (currentList.none { it.id == device.id }) {
                        // A new list is built instead of mutating the current one. StateFlow only
                        // emits a value unequal to the previous one, so the same instance changed
                        // in place would not be published.
                        currentList.add(device)
                        _dlnaDevices.value = currentList
                    }
                }
            }
        }
    }

    /**
     * Cancelling the coroutines ends collection, and the DLNA scanner and the Cast capability are
     * also told to stop explicitly.
     */
    override suspend fun stopDiscovery() {
        discoveryJob?.cancel()
        combineJob?.cancel()
        dlnaDiscovery.stop()
        castCapability.get().stopDiscovery()
    }

    // DLNA devices found during discovery.
    internal val _dlnaDevices = MutableStateFlow<List<CastingDevice>>(emptyList())

    // ── Connection ──────────────────────────────────────────────────────────

    override suspend fun connect(device: CastingDevice): Boolean {
        // The state is read once so both checks below see the same value.
        val current = _connectionState.value
        // Already connected to this device — nothing to do
        if (current is CastingConnectionState.Connected && current.device.id == device.id) {
            Log.i(TAG, "connect: already connected to '${device.name}'")
            // Returns true without publishing Connecting, so the existing Connected state stays
            // untouched.
            return true
        }
        // Connected to a different device — stop playback on the previous DLNA renderer
        if (current is CastingConnectionState.Connected) {
            val old = current.device
            // Only a previous DLNA renderer is stopped and forgotten here; a previous Cast device
            // gets no call at this point.
            if (old is CastingDevice.DlnaRenderer) {
                Log.i(TAG, "connect: stopping previous DLNA renderer '${old.name}'")
                withContext(Dispatchers.IO) { avTransport.stop(old) }
                connectedDevice = null
            }
        }
        Log.i(TAG, "connect: type=${device::class.simpleName} name='${device.name}' avTransport=${(device as? CastingDevice.DlnaRenderer)?.avTransportUrl}")
        // Connecting is published before the protocol work. Each helper replaces it with Connected
        // or Error, except a Cast success, where the Cast callback's state is kept.
        _connectionState.value = CastingConnectionState.Connecting

        // This when has no else branch, so a new CastingDevice subtype would require a branch
        // here.
        val result = when (device) {
            is CastingDevice.GoogleCast -> connectCast(device)
            is CastingDevice.DlnaRenderer -> connectDlna(device)
        }
        Log.i(TAG, "connect result=$result connectedDevice=${connectedDevice?.name}")

        return result
    }

    // ── Internal connect implementations ────────────────────────────────────

    private suspend fun connectCast(device: CastingDevice.GoogleCast): Boolean {
        val capability = castCapability.get()
        // The proxy is started before the Cast session because the receiver loads media from it.
        // If it fails to start, no connection is attempted.
        if (!httpProxy.start()) {
            _connectionState.value = CastingConnectionState.Error(
                appContext.getString(R.string.app_http_server_failed)
            )
            return false
        }
        val result = capability.connect(device)
        return when (result) {
            GoogleCastCapability.CastConnectResult.Success -> {
                // Verify the Cast SDK callback set the correct device
                val current = _connectionState.value
                // A Success result alone is not trusted. The current state must be Connected to
                // this same id, otherwise the proxy is stopped and an Error is published.
                if (current is CastingConnectionState.Connected && current.device.id == device.id) {
                    true
                } else {
                    Log.w(TAG, "connectCast: session started on different device: $current")
                    httpProxy.stop()
                    _connectionState.value = CastingConnectionState.Error(
                        appContext.getString(R.string.app_connection_failed)
                    )
                    false
                }
            }
            // Each failure result stops the proxy so it does not keep serving with no session.
            GoogleCastCapability.CastConnectResult.DeviceNotFound -> {
                httpProxy.stop()
                _connectionState.value = CastingConnectionState.Error(
                    appContext.getString(R.string.app_cast_device_not_found)
                )
                false
            }
            GoogleCastCapability.CastConnectResult.Failed -> {
                httpProxy.stop()
                _connectionState.value = CastingConnectionState.Error(
                    appContext.getString(R.string.app_connection_failed)
                )
                false
            }
        }
    }

    private suspend fun connectDlna(
        renderer: CastingDevice.DlnaRenderer
    ): Boolean {
        // Re-emit Connecting for renderers that are already enriched.
        // Saved enriched renderers already have avTransportUrl — no need for network fetch.
        if (renderer.avTransportUrl != null) {
            // Connecting is re-emitted here only for renderers that already carry an
            // avTransportUrl.
            _connectionState.value = CastingConnectionState.Connecting
        }

        // Enrich the device: fetch avTransportUrl from LOCATION description
        val enriched = if (renderer.avTransportUrl != null) {
            // Already enriched (e.g. from persistence)
            renderer
        } else {
            // enrichDevice runs on IO; it returns null when the description cannot be loaded, or a
            // renderer whose avTransportUrl may still be null.
            withContext(Dispatchers.IO) {
                avTransport.enrichDevice(renderer)
            }
        }

        if (enriched == null) {
            // The error message shows at most the first 60 characters of the location URL, or the
            // device id when there is no location. For example, a 100-character URL is cut to 60.
            val locationKey = renderer.locationUrl?.take(60) ?: renderer.id
            _connectionState.value = CastingConnectionState.Error(
                appContext.getString(R.string.app_dlna_description_load_failed, locationKey)
            )
            return false
        }

        // The description loaded, but the error reports no AVTransport, with "?" standing in for a
        // missing model description.
        if (enriched.avTransportUrl == null) {
            _connectionState.value = CastingConnectionState.Error(
                appContext.getString(
                    R.string.app_dlna_no_avtransport,
                    enriched.name,
                    enriched.modelDescription ?: "?"
                )
            )
            return false
        }

        // Start the embedded HTTP proxy server
        if (!httpProxy.start()) {
            _connectionState.value = CastingConnectionState.Error(
                appContext.getString(R.string.app_http_server_failed)
            )
            return false
        }

        // A null URL means the proxy has no address to advertise. The proxy is then stopped,
        // because a renderer could not reach it.
        val proxyUrl = httpProxy.getUrl()
        Log.i(TAG, "connectDlna: proxyUrl=$proxyUrl proxyHasFile=${httpProxy.currentUri != null}")
        if (proxyUrl == null) {
            httpProxy.stop()
            _connectionState.value = CastingConnectionState.Error(
                appContext.getString(R.string.app_network_address_failed)
            )
            return false
        }

        // The enriched copy is stored, not the argument, so later commands use the resolved
        // avTransportUrl.
        connectedDevice = enriched
        _connectionState.value = CastingConnectionState.Connected(enriched)
        return true
    }

    /**
     * Safe to call with nothing connected: the null branch skips the remote call, and the proxy is
     * still stopped and the state reset.
     */
    override suspend fun disconnect() {
        val device = connectedDevice
        withContext(Dispatchers.IO) {
            when (device) {
                is CastingDevice.DlnaRenderer -> avTransport.stop(device)
                is CastingDevice.GoogleCast -> castCapability.get().disconnect()
                null -> Unit
            }
        }
        httpProxy.stop()
        connectedDevice = null
        _connectionState.value = CastingConnectionState.Disconnected
    }

    // ── Media Commands ──────────────────────────────────────────────────────

    override suspend fun play() {
        // Each command takes a snapshot of connectedDevice before switching to IO and silently
        // does nothing when no device is connected.
        val device = connectedDevice
        Log.i(TAG, "play: connectedDevice=${device?.name} type=${device?.let { it::class.simpleName }}")
        withContext(Dispatchers.IO) {
            when (device) {
                is CastingDevice.DlnaRenderer -> avTransport.play(device)
                is CastingDevice.GoogleCast -> castCapability.get().play()
                null -> Unit
            }
        }
    }

    /**
     * Same dispatch as play: DLNA goes through avTransport, Cast through the capability, and null
     * is a no-op.
     */
    override suspend fun pause() {
        val device = connectedDevice
        withContext(Dispatchers.IO) {
            when (device) {
                is CastingDevice.DlnaRenderer -> avTransport.pause(device)
                is CastingDevice.GoogleCast -> castCapability.get().pause()
                null -> Unit
            }
        }
    }

    /**
     * Stops playback on the device but keeps the connection and the proxy running, unlike
     * disconnect.
     */
    override suspend fun stop() {
        val device = connectedDevice
        withContext(Dispatchers.IO) {
            when (device) {
                is CastingDevice.DlnaRenderer -> avTransport.stop(device)
                is CastingDevice.GoogleCast -> castCapability.get().stop()
                null -> Unit
            }
        }
    }

    /**
     * positionMs is passed unchanged to whichever protocol is connected.
     */
    override suspend fun seek(positionMs: Long) {
        val device = connectedDevice
        withContext(Dispatchers.IO) {
            when (device) {
                is CastingDevice.DlnaRenderer -> avTransport.seek(device, positionMs)
                is CastingDevice.GoogleCast -> castCapability.get().seek(positionMs)
                null -> Unit
            }
        }
    }

    /**
     * Only a DLNA renderer receives a volume change; with a Cast device or no device the call has
     * no effect.
     */
    override suspend fun setVolume(volume: Float) {
        withContext(Dispatchers.IO) {
            val device = connectedDevice
            if (device is CastingDevice.DlnaRenderer) {
                avTransport.setVolume(device, volume)
            }
        }
    }

    // ── Media Loading ───────────────────────────────────────────────────────

    override suspend fun setProxyFile(
        uri: Uri,
        title: String,
        artist: String,
        album: String,
        artworkUri: Uri?,
        fileName: String,
        autoPlay: Boolean,
        sourceId: String?,
        sourcePath: String?
    ): Boolean {
        // 1. Set the file on the proxy (enables file serving)
        httpProxy.currentUri = uri
        httpProxy.currentFileName = fileName
        // Blank strings are stored as null here, but the raw strings are still sent to the device
        // further down.
        httpProxy.currentTitle = title.takeUnless { it.isBlank() }
        httpProxy.currentArtist = artist.takeUnless { it.isBlank() }
        httpProxy.currentAlbum = album.takeUnless { it.isBlank() }
        // An exception from the resolver becomes a null opener instead of failing the load.
        httpProxy.currentOpener = runCatching {
            proxySourceResolver.openerFor(sourceId, sourcePath)
        }.getOrNull()

        // 2. Read artwork bytes into memory so the proxy can serve them. Clearing the bytes first
        // stops a previous track's artwork from being served for a track whose artwork is missing
        // or unreadable.
        httpProxy.currentArtworkBytes = null
        httpProxy.currentArtworkMime = null
        // When artworkUri is null, currentArtworkUri is left unchanged and only the bytes and MIME
        // type are cleared.
        if (artworkUri != null) {
            httpProxy.currentArtworkUri = artworkUri
            try {
                withContext(Dispatchers.IO) {
                    // openInputStream may return null, in which case the bytes stay null and no
                    // artwork is served.
                    appContext.contentResolver.openInputStream(artworkUri)?.use { stream ->
                        httpProxy.currentArtworkBytes = stream.readBytes()
                        // Falls back to image/jpeg when the content resolver reports no type.
                        httpProxy.currentArtworkMime =
                            appContext.contentResolver.getType(artworkUri) ?: "image/jpeg"
                    }
                }
            } catch (e: Exception) {
                // An unreadable artwork file is logged and skipped; it never fails the track load.
                Log.w(TAG, "setProxyFile: cannot read artwork: ${e.message}")
            }
        }

        Log.i(
            TAG,
            "setProxyFile: title=$title artist=$artist album=$album " +
                "artworkBytes=${httpProxy.currentArtworkBytes?.size} " +
                "autoPlay=$autoPlay source=$sourceId/$sourcePath"
        )

        // Without a proxy URL, the method returns false before contacting any device.
        val url = httpProxy.getUrl() ?: run {
            Log.w(TAG, "setProxyFile: proxy URL unavailable")
            return false
        }
        // Both values derive from the proxy fields set above, so they describe this track.
        val artworkUrl = httpProxy.getArtworkUrl()
        val mimeType = httpProxy.getMimeType()

        return withContext(Dispatchers.IO) {
            when (val device = connectedDevice) {
                is CastingDevice.DlnaRenderer -> {
                    // autoPlay is not used on this branch; only the transport URI and metadata are
                    // sent.
                    val result = avTransport.setAvTransportUri(
                        device = device,
                        mediaUrl = url,
                        title = title,
                        artist = artist,
                        album = album,
                        artworkUrl = artworkUrl,
                        mimeType = mimeType
                    )
                    if (!result) {
                        Log.e(TAG, "setProxyFile: SetAVTransportURI failed")
                    }
                    result
                }
                is CastingDevice.GoogleCast -> {
                    // Throwable is caught so that any error from the Cast SDK becomes a false
                    // result instead of propagating.
                    val result = try {
                        castCapability.get().loadAndPlay(
                            url = url,
                            title = title,
                            artist = artist,
                            album = album,
                            artworkUrl = artworkUrl,
                            autoPlay = autoPlay,
                            contentType = mimeType
                        )
                    } catch (e: Throwable) {
                        Log.e(TAG, "setProxyFile: Cast loadAndPlay error: ${e.message}", e)
                        false
                    }
                    if (!result) {
                        Log.e(TAG, "setProxyFile: Cast loadAndPlay failed")
                    }
                    result
                }
                null -> {
                    Log.w(TAG, "setProxyFile: no device connected")
                    false
                }
            }
        }
    }

    // ── Position ─────────────────────────────────────────────────────────────

    override suspend fun getPositionMs(): Long? = withContext(Dispatchers.IO) {
        // Returns null with no device connected; otherwise it returns whatever the protocol
        // reports, which may also be null.
        when (val device = connectedDevice) {
            is CastingDevice.DlnaRenderer -> {
                avTransport.getPosition(device)
            }
            is CastingDevice.GoogleCast -> {
                castCapability.get().getPosition()
            }
            null -> null
        }
    }

    // ── Events ──────────────────────────────────────────────────────────────

    internal val _trackEnded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity 1 lets a non-suspending tryEmit succeed while a collector is still
     * handling the previous event. With no replay, events emitted while nobody collects are lost.
     */
    override val trackEnded: Flow<Unit> = _trackEnded.asSharedFlow()

    companion object {
        private const val TAG = "CastingRepo"
    }
}
