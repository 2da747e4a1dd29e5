package ru.minevo.data.dlna

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import ru.minevo.core.model.DlnaBrowseResult
import ru.minevo.core.model.DlnaDevice
import ru.minevo.core.model.DlnaDiscoveryState
import ru.minevo.core.repository.DlnaRepository

/**
 * DLNA discovery over SSDP. Each newly found device is enriched with its
 * description in the background; the merged list is emitted on every update
 * so the UI sees results as they appear.
 */
@Singleton
class DlnaRepositoryImpl @Inject constructor(
    okHttp: OkHttpClient,
    @ApplicationContext private val appContext: Context,
) : DlnaRepository {

    private val ssdp = SsdpDiscovery(appContext)
    private val httpClient = DlnaHttpClient(okHttp, appContext)
    private val raw = ConcurrentHashMap<String, DlnaDevice>()
    private val enriched = ConcurrentHashMap<String, DlnaDevice>()
    /** UDNs with an enrichment coroutine in flight (loading OR loaded). */
    private val enriching = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failed enrichment from cancelling the others. These jobs are not
     * tied to any discover() collector.
     */
    private val enrichScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val discoveryJob = MutableStateFlow<Job?>(null)

    /** Fires each time an enrichment completes. */
    private val enrichmentTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    /** Number of discover() collectors currently running. */
    private val activeDiscoveries = AtomicInteger(0)

    override fun discover(): Flow<DlnaDiscoveryState> = channelFlow {
        // Only the first concurrent discovery resets the caches
        val first = activeDiscoveries.incrementAndGet() == 1
        // Clearing only on the 0→1 transition keeps a second concurrent collector, such as
        // findDeviceByUdn, from wiping the caches of one already running.
        if (first) {
            raw.clear(); enriched.clear(); enriching.clear()
        }
        try {
            send(DlnaDiscoveryState.Searching)

            // SharedFlow collection never completes, so this flow stays open after SSDP finishes
            // until the collector cancels.
            launch {
                // Re-emit the merged snapshot whenever an enrichment finishes
                enrichmentTrigger.collect {
                    send(DlnaDiscoveryState.Devices(currentList()))
                }
            }

            ssdp.discover().collect { state ->
                when (state) {
                    is DlnaDiscoveryState.Devices -> {
                        state.list.forEach { dev ->
                            raw[dev.udn] = dev
                            launchEnrichment(dev)
                        }
                        send(DlnaDiscoveryState.Devices(currentList()))
                    }
                    is DlnaDiscoveryState.Error -> {
                        send(state)
                    }
                    DlnaDiscoveryState.Idle       -> { /* suppressed */ }
                    DlnaDiscoveryState.Searching  -> { /* already sent */ }
                }
            }
        } finally {
            // This runs in finally so a collector that is cancelled or times out still releases
            // its count.
            activeDiscoveries.decrementAndGet()
        }
    }.distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    /** Cancels the discovery job and stops SSDP. */
    override fun stopDiscovery() {
        discoveryJob.value?.cancel()
        discoveryJob.value = null
        ssdp.stop()
    }

    /** Browses on the IO dispatcher, loading the device description first if needed. */
    override suspend fun browse(device: DlnaDevice, objectId: String): DlnaBrowseResult? = withContext(Dispatchers.IO) {
        // If the description cannot be loaded, the raw device is browsed as-is.
        val target = if (device.hasContentDirectory) device else loadDescriptionOnce(device) ?: device
        httpClient.browseDirectory(target, objectId)
    }

    /** Lookup by UDN, preferring the enriched device. */
    override fun getDeviceByUdn(udn: String): DlnaDevice? = enriched[udn] ?: raw[udn]

    /**
     * Returns the cached device, otherwise runs discovery and waits
     * (up to [timeoutMs]) until the device with [udn] shows up.
     */
    override suspend fun findDeviceByUdn(udn: String, timeoutMs: Long): DlnaDevice? {
        getDeviceByUdn(udn)?.let { return it }
        return try {
            withTimeout(timeoutMs) {
                // firstOrNull() cancels discover() on the first match. A timeout surfaces as
                // TimeoutCancellationException, caught below and returned as null.
                discover()
                    .mapNotNull { state ->
                        (state as? DlnaDiscoveryState.Devices)?.list?.find { it.udn == udn }
                    }
                    .firstOrNull()
            }
        } catch (_: TimeoutCancellationException) {
            null
        }
    }

    private fun launchEnrichment(device: DlnaDevice) {
        // add() returns false for a UDN already in the set, so each device is enriched at most
        // once per cache reset. Failed attempts stay in the set and are not retried until the next
        // first discover() clears it.
        if (!enriching.add(device.udn)) return
        Log.i(TAG, "enrichment START: udn=${device.udn} location=${device.locationUrl}")
        enrichScope.launch {
            val full = loadDescriptionOnce(device)
            if (full == null) {
                Log.w(TAG, "enrichment FAILED: udn=${device.udn} — description not loaded")
                return@launch
            }
            enriched[device.udn] = full
            Log.i(TAG, "enriched: '${full.friendlyName}' (ContentDirectory=${full.hasContentDirectory}, control=${full.contentDirectoryControlUrl})")
            // The signal carries no data. Each collector re-reads currentList(), so only the
            // latest snapshot matters.
            enrichmentTrigger.tryEmit(Unit)
        }
    }

    private fun loadDescriptionOnce(raw: DlnaDevice): DlnaDevice? =
        try { httpClient.loadDeviceDescription(raw) }
        catch (e: Exception) {
            Log.w(TAG, "enrich failed for ${raw.udn}: ${e.message}")
            null
        }

    /** Union raw + enriched: enriched overrides; sorted by friendlyName ignoring case. */
    private fun currentList(): List<DlnaDevice> {
        val ordered = LinkedHashMap<String, DlnaDevice>()
        raw.forEach { (k, v) -> ordered[k] = v }
        // Enriched entries are inserted after raw ones so they overwrite on the same UDN.
        // Insertion order is then discarded by the sort.
        enriched.forEach { (k, v) -> ordered[k] = v }
        // For example, "beta" and "Alpha" sort as Alpha, beta.
        return ordered.values.toList().sortedBy { it.friendlyName.lowercase() }
    }

    companion object { private const val TAG = "DlnaRepository" }
}
