/*
 * Discovers devices on the local network over SSDP in two ways. An active loop multicasts M-SEARCH
 * for each search target and gathers the unicast replies, while a passive listener picks up NOTIFY
 * announcements. Both paths read LOCATION and the USN uuid through the same parser and hold a
 * Wi-Fi multicast lock while their socket is open. The active loop keeps its results in two shared
 * concurrent collections, deduplicated by UDN, and emits snapshot maps of LOCATION to UDN. stop()
 * sets a flag that ends that loop at its next check.
 */
package ru.minevo.data.dlna

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn

class SsdpClient(
    private val appContext: Context,
    private val searchTargets: List<String>,
    private val multicastLockTag: String,
    private val logTag: String,
) {
    companion object {
        private const val SSDP_MULTICAST_ADDRESS = "239.255.255.250"
        private const val SSDP_MULTICAST_PORT = 1900
        /**
         * Read timeout on each receive, so a silent network only wakes the loop to recheck its
         * deadline or cancellation.
         */
        private const val RECEIVE_TIMEOUT_MS = 1500
        /**
         * Listening time after each batch of M-SEARCH, a little longer than the MX of 3 seconds
         * asked of responders.
         */
        private const val SEARCH_WINDOW_MS = 3500L
        /**
         * With two targets one round takes about 2×250 + 3500 + 5000 = 9000 ms.
         */
        private const val REPEAT_INTERVAL_MS = 5000L
        private const val MAX_PACKET_SIZE = 8192
        private const val MSEARCH_STAGGER_MS = 250L

        private val HEADER_LOCATION = Regex("""(?im)^LOCATION:\s*(.+)$""")
        /**
         * Captures only hex digits and dashes after "uuid:", so a USN of "uuid:abc-1::urn:..."
         * yields "abc-1".
         */
        private val HEADER_USN = Regex("""(?im)^USN:\s*uuid:([0-9a-fA-F-]+)""")
        private val HEADER_NT = Regex("""(?im)^NT:\s*(.+)$""")

        /**
         * HOST always names the standard group, even when ssdpTarget() sends the packet elsewhere.
         */
        private fun buildMsearch(st: String): String =
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: $st\r\n" +
                "USER-AGENT: Minevo/1.0 Android\r\n" +
                "\r\n"

        fun hostOf(location: String): String? = runCatching {
            val uri = URI(location)
            val host = uri.host ?: return@runCatching null
            if (uri.port > 0) "$host:${uri.port}" else host
        }.getOrNull()
    }

    /**
     * LOCATION to UDN, filled only through collectResponses; foundUdns lets only the first
     * LOCATION seen per UDN in.
     */
    private val found = ConcurrentHashMap<String, String>()
    private val foundUdns = ConcurrentHashMap.newKeySet<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts true and turns false only when the shared loop begins.
     */
    @Volatile private var stopRequested: Boolean = true

    // One discovery loop shared by all collectors; it runs while someone subscribes.
    private val sharedDiscover: SharedFlow<Map<String, String>> by lazy {
        // Replay is 0, so a collector joining mid-round sees nothing until the next new device or
        // the end of that round.
        callbackFlow {
            // Cleared on start so a restart after all collectors left begins with an empty map.
            found.clear()
            foundUdns.clear()
            stopRequested = false
            val lock = acquireMulticastLock()
            val networkIf = findActiveNetworkInterface()
            var socket: DatagramSocket? = null
            try {
                // Bound to an ephemeral port and not joined to the group, so it hears only replies
                // sent back to this port.
                socket = DatagramSocket(null).apply {
                    bind(InetSocketAddress(0))
                    soTimeout = RECEIVE_TIMEOUT_MS
                    reuseAddress = true
                    broadcast = true
                }
                Log.i(logTag, "socket bound: local=${socket.localAddress}:${socket.localPort}, if=$networkIf")

                while (isActive && !stopRequested) {
                    sendMSearchAll(socket)
                    // Emits a snapshot as soon as each new device is recorded, before the round
                    // ends.
                    collectResponses(socket) { trySend(found.toMap()) }
                    Log.i(logTag, "round done: ${found.size} device(s) found")
                    // Emits once per round even when nothing changed.
                    trySend(found.toMap())
                    delay(REPEAT_INTERVAL_MS)
                }
            } catch (e: Exception) {
                Log.e(logTag, "discover failed", e)
            } finally {
                runCatching { socket?.close() }
                releaseMulticastLock(lock)
                Log.i(logTag, "discovery stopped, MulticastLock released")
            }
            // Keeps the flow open after the loop ends through stop() or an error, so collectors
            // just stop getting updates; the state is cleared when the channel closes.
            awaitClose {
                found.clear()
                foundUdns.clear()
            }
        }.flowOn(Dispatchers.IO).shareIn(scope, SharingStarted.WhileSubscribed(), 0)
    }

    /**
     * Every caller gets the same shared flow, so at most one discovery loop runs at a time.
     */
    fun discover(): Flow<Map<String, String>> = sharedDiscover

    /**
     * Passive scan: listens on the SSDP group for NOTIFY ssdp:alive of the search targets and
     * emits each announcing device as LOCATION to UDN. NOTIFY only comes over multicast, so a
     * unicast SSDP address gives nothing; a socket error ends the flow.
     */
    fun notifications(): Flow<Pair<String, String>> = flow {
        val target = ssdpTarget()
        val group = InetAddress.getByName(target.substringBeforeLast(':'))
        // A unicast target ends the flow at once with no items.
        if (!group.isMulticastAddress) return@flow
        val lock = acquireMulticastLock()
        var socket: MulticastSocket? = null
        try {
            // Bound to the SSDP port itself, since announcements go to the group's port rather
            // than to a reply port.
            socket = MulticastSocket(target.substringAfterLast(':').toInt()).apply {
                soTimeout = RECEIVE_TIMEOUT_MS
                joinGroup(InetSocketAddress(group, localPort), findActiveNetworkInterface())
            }
            val buf = ByteArray(MAX_PACKET_SIZE)
            while (currentCoroutineContext().isActive) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val nt = HEADER_NT.find(text)?.groupValues?.get(1)?.trim()
                // Only NOTIFY messages whose NT is one of the search targets and that carry
                // ssdp:alive are emitted; byebye and other messages are dropped.
                if (!text.startsWith("NOTIFY") || nt !in searchTargets || !text.contains("ssdp:alive")) continue
                parseLocationAndUdn(text)?.let { emit(it) }
            }
        } catch (e: java.io.IOException) {
            Log.w(logTag, "NOTIFY listen failed: ${e.message}")
        } finally {
            runCatching { socket?.close() }
            releaseMulticastLock(lock)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Does not cancel collectors; the loop exits at its next check, which can be up to a full
     * round later, and the flow stays open.
     */
    fun stop() {
        stopRequested = true
        found.clear()
        foundUdns.clear()
    }

    private suspend fun sendMSearchAll(socket: DatagramSocket) {
        for (st in searchTargets) {
            sendMSearch(socket, st)
            // Spaces the requests out so that replies to different targets arrive apart.
            delay(MSEARCH_STAGGER_MS)
        }
    }

    private fun sendMSearch(socket: DatagramSocket, st: String) {
        val payload = buildMsearch(st).toByteArray(Charsets.UTF_8)
        val target = ssdpTarget()
        val packet = DatagramPacket(
            payload,
            payload.size,
            InetAddress.getByName(target.substringBeforeLast(':')),
            target.substringAfterLast(':').toInt(),
        )
        // A failed send is ignored, so the round still listens for replies.
        runCatching { socket.send(packet) }
    }

    /** The system property "minevo.ssdp.address" (host:port) points SSDP elsewhere. */
    private fun ssdpTarget(): String =
        System.getProperty("minevo.ssdp.address", "$SSDP_MULTICAST_ADDRESS:$SSDP_MULTICAST_PORT")

    /**
     * Runs until the wall-clock deadline; timeouts just loop, but any other receive error ends the
     * round early with what was found so far.
     */
    private fun collectResponses(socket: DatagramSocket, onNewDevice: () -> Unit) {
        val buf = ByteArray(MAX_PACKET_SIZE)
        val end = System.currentTimeMillis() + SEARCH_WINDOW_MS
        while (System.currentTimeMillis() < end) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                return
            }
            val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
            val parsed = parseLocationAndUdn(text) ?: continue
            val (location, udn) = parsed
            // A device seen again in later rounds, even at a new LOCATION, is neither re-added nor
            // re-announced.
            if (foundUdns.add(udn)) {
                found[location] = udn
                Log.i(logTag, "found device: $udn @ $location")
                onNewDevice()
            }
        }
    }

    /**
     * Needs both headers, and LOCATION must start with "http" in any case, otherwise null.
     */
    private fun parseLocationAndUdn(text: String): Pair<String, String>? {
        val location = HEADER_LOCATION.find(text)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.startsWith("http", ignoreCase = true) }
        val udn = HEADER_USN.find(text)?.groupValues?.get(1)?.trim() ?: return null
        return if (location != null) location to udn else null
    }

    @Suppress("DEPRECATION")
    private fun acquireMulticastLock(): WifiManager.MulticastLock? = runCatching {
        val wm = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        wm.createMulticastLock(multicastLockTag)?.apply {
            // Not reference-counted, so a single release() frees the lock however many times
            // acquire() ran.
            setReferenceCounted(false)
            acquire()
        }
    }.onFailure { e ->
        Log.w(logTag, "MulticastLock acquire failed: ${e.message}")
    }.getOrNull()

    private fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        runCatching { if (lock?.isHeld == true) lock.release() }
    }

    /**
     * Picks the up, non-loopback, multicast-capable interface that has the most addresses; null
     * when there is none or listing fails, in which case joinGroup gets null.
     */
    private fun findActiveNetworkInterface(): NetworkInterface? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { ni -> ni.isUp && !ni.isLoopback && ni.supportsMulticast() }
            .maxByOrNull { it.interfaceAddresses.size }
            ?.also { ni -> Log.i(logTag, "active interface: ${ni.name}") }
    }.onFailure { e ->
        Log.w(logTag, "findActiveNetworkInterface failed: ${e.message}")
    }.getOrNull()
}
