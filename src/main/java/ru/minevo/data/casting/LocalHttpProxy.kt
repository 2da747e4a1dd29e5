/*
 * Runs a tiny HTTP/1.1 server on a random local port and serves two things to devices on the same
 * network: the currently set audio source at any path, and the in-memory artwork bytes under
 * /artwork. Callers first set the volatile current* fields, call start(), and hand out the URL
 * from getUrl() or getArtworkUrl(). Those URLs use an IPv4 address picked from the device's
 * interfaces. An accept loop on Dispatchers.IO launches one coroutine per connection. That
 * coroutine parses the request line and a Range header, then resolves the range against the source
 * size and streams the bytes. Each response closes its connection.
 */
package ru.minevo.data.casting

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.minevo.data.skipFully

/**
 * Small HTTP server that exposes the current track and its artwork on the local
 * network as plain `http://` URLs.
 *
 * Supports single byte-range requests (`Range: bytes=N-M`) against the media URL.
 */
class LocalHttpProxy(private val appContext: Context) {

    /**
     * Zero means the server is not running; start() sets it to the OS-assigned port and stop()
     * resets it, and both URL getters return null while it is zero.
     */
    @Volatile var port: Int = 0
        private set
    @Volatile var currentUri: Uri? = null
    @Volatile var currentFileName: String? = null
    @Volatile var currentArtworkUri: Uri? = null
    /**
     * Served as-is for /artwork; when null that path answers 404, and currentArtworkUri is not
     * read anywhere in this class.
     */
    @Volatile var currentArtworkBytes: ByteArray? = null
    @Volatile var currentArtworkMime: String? = null
    @Volatile var currentTitle: String? = null
    @Volatile var currentArtist: String? = null
    @Volatile var currentAlbum: String? = null
    /** When set, the proxy opens this source first, falling back to [currentUri]. */
    @Volatile var currentOpener: ProxySourceOpener? = null

    /**
     * Guards start() so a second call while running returns true without opening another socket;
     * it is cleared again on a failed start and in stop().
     */
    private val started = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the accept loop or its
     * sibling connections.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null

    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a long upstream stream is not cut off
     * between chunks; only connecting is limited to 10 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Returns true when the server is listening, whether newly or already; on any setup exception
     * it logs, clears the started flag and returns false, so a later call can retry.
     */
    fun start(): Boolean {
        if (started.getAndSet(true)) return true
        try {
            // Port 0 lets the OS pick a free port; the 5-second accept timeout makes accept()
            // return periodically so the loop can notice cancellation.
            val socket = ServerSocket(0).apply {
                soTimeout = 5000
                reuseAddress = true
            }
            serverSocket = socket
            port = socket.localPort
            Log.i(TAG, "HTTP proxy started on port $port")

            // The loop ends either on cancellation or when accept() throws something other than a
            // timeout, which is what closing the socket in stop() causes; the warning is logged
            // only if the coroutine was still active.
            acceptJob = scope.launch {
                while (isActive) {
                    val client = try {
                        serverSocket?.accept()
                    } catch (e: SocketTimeoutException) {
                        continue
                    } catch (e: Exception) {
                        if (isActive) Log.w(TAG, "accept failed: ${e.message}")
                        break
                    } ?: continue
                    // Each connection runs as a child of the accept job, so cancelling acceptJob
                    // also cancels in-flight client coroutines.
                    launch { handleClient(client) }
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "start failed: ${e.message}")
            started.set(false)
            return false
        }
    }

    /**
     * Cancelling the job and then closing the socket ends the accept loop. currentOpener is
     * cleared here, but the other current* fields are left as they are.
     */
    fun stop() {
        started.set(false)
        acceptJob?.cancel()
        // Closing unblocks a pending accept() with a SocketException; runCatching ignores errors
        // from a socket that is already closed or was never opened.
        runCatching { serverSocket?.close() }
        serverSocket = null
        port = 0
        currentOpener = null
        Log.i(TAG, "HTTP proxy stopped")
    }

    fun getUrl(): String? {
        val p = port.takeIf { it != 0 } ?: return null
        val addr = getWifiAddress() ?: return null
        return "http://$addr:$p/audio"
    }

    fun getArtworkUrl(): String? {
        val p = port.takeIf { it != 0 } ?: return null
        val addr = getWifiAddress() ?: return null
        return "http://$addr:$p/artwork"
    }

    /**
     * The default applies only when no file name is set; serving itself uses the fallback name
     * "audio", which maps to application/octet-stream.
     */
    fun getMimeType(): String {
        val name = currentFileName ?: return "audio/wav"
        return mimeForName(name)
    }

    /**
     * Tries three sources in order: the active network's interface if its name looks like a LAN
     * one, then any up LAN-named interface, then the active interface regardless of name, and
     * finally any up non-loopback interface. Each step returns the first non-loopback IPv4 it
     * finds, and any exception yields null.
     */
    private fun getWifiAddress(): String? {
        try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val lp = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
            val activeIface = lp?.interfaceName

            // Prefer the IPv4 of the active network's interface when it is a LAN interface.
            if (activeIface != null && isLanInterface(activeIface)) {
                ipv4Of(activeIface)?.let {
                    Log.i(TAG, "proxy address: $it (active LAN iface: $activeIface)")
                    return it
                }
            }
            // Otherwise scan for a non-loopback LAN IPv4 (wlan/eth/en/wifi/etc).
            scanAddresses(requireLan = true)?.let { return it }
            // Last resort: whatever IPv4 the active iface has, else anything non-loopback.
            val any = ipv4Of(activeIface)
            if (any != null) Log.i(TAG, "proxy address: $any (active iface: $activeIface)")
            return any ?: fallbackAddress()
        } catch (e: Exception) {
            Log.w(TAG, "getWifiAddress failed: ${e.message}")
            return null
        }
    }

    /**
     * Matches by case-insensitive name prefix only; for example "wlan0", "eth1" and "enp3s0" pass,
     * while "rmnet0" or "lo" do not.
     */
    private fun isLanInterface(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith("wlan") || n.startsWith("eth") || n.startsWith("en") ||
            n.startsWith("wifi") || n.startsWith("mlan") || n.startsWith("swlan") ||
            n.startsWith("br") || n.startsWith("bond")
    }

    /** First non-loopback IPv4 on a named interface. */
    private fun ipv4Of(ifaceName: String?): String? = try {
        ifaceName?.let { name ->
            NetworkInterface.getByName(name)?.inetAddresses?.toList()
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        }
    } catch (e: Exception) { null }

    /** First non-loopback IPv4 across active interfaces; honours LAN filter when requireLan=true. */
    private fun scanAddresses(requireLan: Boolean): String? = try {
        // Interfaces are kept in enumeration order, so the result is the first IPv4 of the first
        // qualifying interface, not a ranked choice.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && (!requireLan || isLanInterface(it.name)) }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    } catch (e: Exception) { null }

    /**
     * Applies the same filter as scanAddresses with requireLan=false: any interface that is up and
     * not loopback.
     */
    private fun fallbackAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    } catch (e: Exception) { null }

    /**
     * Handles exactly one request per connection. It reads the request line, consumes the headers
     * up to the blank line, dispatches on the path, and always closes the socket in finally.
     * Exceptions from any step are logged rather than propagated, so they never reach the accept
     * loop.
     */
    private suspend fun handleClient(client: Socket) {
        try {
            val remote = client.inetAddress?.hostAddress ?: "?"
            Log.i(TAG, "client connected from $remote")
            // A 10-second read timeout keeps a silent client from holding this coroutine forever
            // while headers are being read.
            client.soTimeout = 10000
            val inputStream = client.getInputStream()
            val outputStream = client.getOutputStream()

            val reader = BufferedInputStream(inputStream)
            // Null means the client closed the connection before sending anything; the socket is
            // then just closed without a response.
            val requestLine = readLine(reader) ?: return
            Log.i(TAG, "request: $requestLine from $remote")
            if (!requestLine.startsWith("GET ")) {
                writeError(outputStream, 405, "Method Not Allowed")
                return
            }
            // Example: "GET /artwork?t=5 HTTP/1.1" splits to the path "/artwork?t=5"; the query
            // stays part of the path, which is why the artwork check below uses a prefix match.
            val path = requestLine.split(' ').getOrNull(1) ?: "/"
            // This must run before any response is written so the request headers are fully
            // consumed; only a Range value is kept from them.
            val rangeHeader = readHeaders(reader)

            when {
                path == "/artwork" || path.startsWith("/artwork") -> serveArtwork(outputStream)
                else -> serveAudio(outputStream, rangeHeader)
            }
        } catch (e: Exception) {
            Log.w(TAG, "client error: ${e.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    /**
     * Responds 503 only when neither a URI nor an opener is set; otherwise it passes both on, and
     * the opener is tried first.
     */
    private suspend fun serveAudio(outputStream: OutputStream, rangeHeader: String?) {
        val uri = currentUri
        val opener = currentOpener
        if (uri == null && opener == null) {
            Log.w(TAG, "no track loaded, returning 503")
            writeError(outputStream, 503, "No track loaded")
            return
        }
        val name = currentFileName ?: "audio"
        serveContent(outputStream, uri, opener, name, rangeHeader)
    }

    /**
     * The whole artwork is sent in one 200 response with an exact Content-Length; Range headers
     * are ignored for this path.
     */
    private fun serveArtwork(outputStream: OutputStream) {
        val bytes = currentArtworkBytes
        val type = currentArtworkMime ?: "image/jpeg"
        if (bytes == null) {
            writeError(outputStream, 404, "No artwork")
            return
        }
        val headers = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: $type\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Connection: close\r\n")
            append("Server: Minevo/1.0\r\n")
            append("\r\n")
        }
        outputStream.write(headers.toByteArray(Charsets.UTF_8))
        outputStream.write(bytes)
        outputStream.flush()
        Log.i(TAG, "served artwork: ${bytes.size} bytes type=$type")
    }

    /**
     * Turns an optional Range header into a concrete byte window and opens the source at the right
     * offset. It replies 416 for ranges that cannot be met, and otherwise hands the stream to
     * writeContentResponse. The source's stream is closed on every path that does not pass it on.
     */
    private suspend fun serveContent(
        outputStream: OutputStream,
        uri: Uri?,
        opener: ProxySourceOpener?,
        name: String,
        rangeHeader: String?
    ) {
        val mimeType = mimeForName(name)

        // Parse Range header (single byte-range only).
        // start: absolute position, or NEGATIVE -N meaning the LAST N bytes (suffix).
        // end  : inclusive end; -1 means "through end of file".
        var rangeStart = 0L
        var rangeEnd = -1L
        var hasRange = false
        // Example: "bytes=500-" gives (500, -1), "bytes=-200" gives (-200, -1), and "bytes=0-99"
        // gives (0, 99); an unparseable header leaves hasRange false and the full content is
        // served.
        rangeHeader?.let { parseRange(it) }?.let { (s, e) ->
            hasRange = true; rangeStart = s; rangeEnd = e
        }

        // Open the source at the requested start so plain ranges need no skipping.
        // For suffix ranges (rangeStart negative) the source is opened at 0; we skip to the
        // computed absolute position below.
        val openOffset = if (rangeStart >= 0) rangeStart else 0L

        // Any open failure, thrown or null, becomes a 500 response and ends the request.
        val opened: ProxySource = run {
            try {
                opener?.open(openOffset) ?: uri?.let { openUriSource(it, openOffset) }
            } catch (e: Exception) {
                Log.w(TAG, "open source failed: ${e.message}")
                null
            }
        } ?: run {
            Log.w(TAG, "cannot open source: uri=$uri hasOpener=${opener != null}")
            writeError(outputStream, 500, "Cannot open file")
            return
        }

        // Resolve suffix ranges to (start, end) once the total size known; replace into
        // local vars to avoid double-handling downstream.
        var resolvedStart = rangeStart
        var resolvedEnd = rangeEnd
        var resolvedHasRange = hasRange

        // A negative size means the source could not report its total; range resolution is skipped
        // in that case and handled further below.
        val fileSize = opened.size
        if (resolvedHasRange && fileSize >= 0) {
            when {
                resolvedStart < 0 -> {
                    // Suffix range: last N bytes.
                    val suffixLen = (-resolvedStart).coerceAtLeast(0L)
                    if (suffixLen <= 0L) {
                        runCatching { opened.stream.close() }
                        return writeRangeNotSatisfiable(outputStream, fileSize)
                    }
                    // Example: size 1000 and "bytes=-200" give start 800 and end 999, so 800 bytes
                    // are skipped on the stream opened at 0 and the reply is 206 with bytes
                    // 800-999/1000; a suffix of 5000 on the same file clamps to start 0.
                    val start = if (suffixLen >= fileSize) 0L else fileSize - suffixLen
                    val end = fileSize - 1
                    // We opened at 0 — skip to the start.
                    skipFully(opened.stream, start)
                    resolvedStart = start
                    resolvedEnd = end
                }
                resolvedStart >= fileSize -> {
                    runCatching { opened.stream.close() }
                    return writeRangeNotSatisfiable(outputStream, fileSize)
                }
                else -> {
                    // An open end or one past the file is clamped to the last byte, so
                    // "bytes=500-" on 1000 bytes becomes 500-999 and Content-Length 500; an
                    // inverted range such as 600-500 gets a 416.
                    if (resolvedEnd < 0 || resolvedEnd >= fileSize) resolvedEnd = fileSize - 1
                    if (resolvedEnd < resolvedStart) {
                        runCatching { opened.stream.close() }
                        return writeRangeNotSatisfiable(outputStream, fileSize)
                    }
                }
            }
        }

        // For sources whose total size isn't known up-front (fileSize < 0),
        // serve from 0 ignoring the range — the renderer falls back to non-range streaming.
        val effectiveHasRange = resolvedHasRange && fileSize >= 0
        // The stream was opened at the requested offset, so it is closed and reopened at 0 before
        // a plain 200 is sent without Content-Length; the body then runs until the source hits end
        // of stream.
        if (resolvedHasRange && fileSize < 0) {
            // unknown total size but renderer wants a range: ignore and serve whole stream
            runCatching { opened.stream.close() }
            val opened0 = try {
                opener?.open(0L) ?: uri?.let { openUriSource(it, 0L) }
            } catch (e: Exception) { null }
            if (opened0 == null) {
                writeError(outputStream, 500, "Cannot open file")
                return
            }
            return writeContentResponse(outputStream, opened0, name, mimeType, fileSize, false, 0L, -1L)
        }

        writeContentResponse(outputStream, opened, name, mimeType, fileSize, effectiveHasRange, resolvedStart, resolvedEnd)
    }

    /**
     * Writes the status line and headers, then copies at most the range length from the source, or
     * everything until end of stream when there is no range. The source stream is closed on every
     * exit, either by the catch around the header write or by use around the copy.
     */
    private suspend fun writeContentResponse(
        outputStream: OutputStream,
        opened: ProxySource,
        name: String,
        mimeType: String,
        fileSize: Long,
        hasRange: Boolean,
        start: Long,
        end: Long
    ) {
        val headers = buildString {
            append("HTTP/1.1 ${if (hasRange) "206 Partial Content" else "200 OK"}\r\n")
            append("Content-Type: $mimeType\r\n")
            append("Accept-Ranges: bytes\r\n")
            if (hasRange) {
                append("Content-Range: bytes $start-$end/$fileSize\r\n")
                // The range is inclusive, so 800-999 is 200 bytes.
                append("Content-Length: ${end - start + 1}\r\n")
            } else if (fileSize >= 0) {
                append("Content-Length: $fileSize\r\n")
            }
            append("Connection: close\r\n")
            append("Server: Minevo/1.0\r\n")
            // Title is emitted under both a plain Title header and icy-name; the metadata values
            // are written into the headers unescaped.
            currentTitle?.let { append("Title: $it\r\n") }
            currentTitle?.let { append("icy-name: $it\r\n") }
            currentArtist?.let { append("Artist: $it\r\n") }
            currentAlbum?.let { append("Album: $it\r\n") }
            append("\r\n")
        }
        // If the header write fails, the stream has not yet reached the use block below, so it is
        // closed here before the exception goes up to handleClient.
        try {
            outputStream.write(headers.toByteArray(Charsets.UTF_8))
            outputStream.flush()
        } catch (e: Exception) {
            runCatching { opened.stream.close() }
            throw e
        }
        Log.i(TAG, "serving: $name type=$mimeType" + if (hasRange) " range=$start-$end/$fileSize" else " (size=$fileSize)")

        // Long.MAX_VALUE means "until the source ends", since the loop also stops on the first
        // read that returns 0 or less.
        var remaining = if (hasRange) end - start + 1 else Long.MAX_VALUE
        val buf = ByteArray(64 * 1024)
        opened.stream.use { stream ->
            var read: Int
            try {
                // Each read asks for at most the bytes still owed, so a range response never sends
                // more than its Content-Length; a SocketException (client hung up) is logged and
                // swallowed, while other exceptions propagate.
                while (remaining > 0) {
                    read = stream.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
                    if (read <= 0) break
                    outputStream.write(buf, 0, read)
                    remaining -= read
                }
                outputStream.flush()
            } catch (e: SocketException) {
                Log.w(TAG, "client disconnected during stream")
            }
        }
        Log.i(TAG, "served: $name done")
    }

    /**
     * Open a streaming view of any audio [uri] for HTTP serving.
     * Supports content://, file:// (or schemeless), and http/https URIs.
     * Returns null if the URI can't be opened — caller responds 500.
     *
     * For remote http(s) URIs the returned [ProxySource.size] is taken from the
     * `Content-Length` / `Content-Range` header of the upstream response so the proxy
     * can serve Range requests.
     */
    private fun openUriSource(uri: Uri, startByte: Long): ProxySource? {
        // The returned size is always the full length of the resource, not the bytes left after
        // startByte, so serveContent can compare range bounds against it directly.
        return try {
            when (uri.scheme?.lowercase()) {
                "http", "https" -> openHttpSource(uri.toString(), startByte)
                "content" -> {
                    // The wrapper stream below closes the file descriptor along with the input
                    // stream, so closing the ProxySource releases both.
                    val pfd = appContext.contentResolver.openFileDescriptor(uri, "r") ?: return null
                    val input = java.io.FileInputStream(pfd.fileDescriptor)
                    // Seeking the channel moves the stream's read position directly, so reading
                    // begins at startByte without reading and discarding the bytes before it.
                    if (startByte > 0) input.channel.position(startByte)
                    ProxySource(object : java.io.InputStream() {
                        override fun read(): Int = input.read()
                        override fun read(b: ByteArray, off: Int, len: Int): Int = input.read(b, off, len)
                        override fun skip(n: Long): Long = input.skip(n)
                        override fun available(): Int = input.available()
                        override fun close() { runCatching { input.close() }; runCatching { pfd.close() } }
                    }, pfd.statSize)
                }
                // A null scheme treats the URI as a bare filesystem path; anything that is not a
                // regular file yields null.
                null, "file" -> {
                    val file = java.io.File(uri.path ?: return null)
                    if (!file.isFile) return null
                    val input = java.io.FileInputStream(file)
                    if (startByte > 0) input.channel.position(startByte)
                    ProxySource(input, file.length())
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "open uri failed: ${e.message}")
            null
        }
    }

    /** Stream an upstream HTTP(S) URL through OkHttp, supporting Range resume. */
    private fun openHttpSource(url: String, startByte: Long): ProxySource? {
        // Only 2xx responses are used; other statuses and missing bodies close the response and
        // return null, which the caller turns into a 500.
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Minevo/1.0 Android")
            // The upstream request is open-ended ("bytes=N-"), so the end of the client's range is
            // enforced locally by the byte count in writeContentResponse.
            if (startByte > 0) req.header("Range", "bytes=$startByte-")
            val resp = httpClient.newCall(req.build()).execute()
            if (!resp.isSuccessful) {
                resp.close()
                return null
            }
            val body = resp.body ?: run { resp.close(); return null }
            val stream = body.byteStream()
            // With an offset, the total comes from Content-Range, e.g. "bytes 500-999/1000" gives
            // 1000. If the server ignored Range and sent 200, or the total is "*", this is -1, and
            // serveContent then reopens from 0 and ignores the range.
            val total = if (startByte > 0) {
                resp.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
            } else resp.header("Content-Length")?.toLongOrNull() ?: -1L
            ProxySource(object : java.io.InputStream() {
                override fun read(): Int = stream.read()
                override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
                override fun skip(n: Long): Long = stream.skip(n)
                override fun available(): Int = stream.available()
                // Closing the byte stream and then the response releases the OkHttp connection;
                // each close is wrapped so a failure in the first does not skip the second.
                override fun close() { runCatching { stream.close() }; runCatching { resp.close() } }
            }, total)
        } catch (e: Exception) {
            Log.w(TAG, "open http source failed: ${e.message}")
            null
        }
    }

    /**
     * Matching is by case-insensitive suffix, checked top to bottom; any name without a listed
     * extension gets application/octet-stream.
     */
    private fun mimeForName(name: String): String = when {
        name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) -> "image/jpeg"
        name.endsWith(".png", true) -> "image/png"
        name.endsWith(".flac", true) -> "audio/flac"
        name.endsWith(".wav", true) || name.endsWith(".wave", true) -> "audio/wav"
        name.endsWith(".mp3", true) -> "audio/mpeg"
        name.endsWith(".ogg", true) || name.endsWith(".opus", true) -> "audio/ogg"
        name.endsWith(".m4a", true) || name.endsWith(".aac", true) -> "audio/mp4"
        name.endsWith(".aiff", true) || name.endsWith(".aif", true) -> "audio/aiff"
        name.endsWith(".dsf", true) -> "audio/dsf"
        name.endsWith(".dff", true) -> "audio/dff"
        name.endsWith(".wma", true) -> "audio/x-ms-wma"
        else -> "application/octet-stream"
    }

    // ---- Socket I/O helpers ----

    private fun parseRange(header: String): Pair<Long, Long>? {
        // find() matches anywhere in the value, so in a multi-range header such as
        // "bytes=0-99,200-299" only the first range, 0-99, is used.
        val m = RANGE_REGEX.find(header) ?: return null
        val start = m.groupValues[1].toLongOrNull() ?: return null
        // An empty second group (as in "bytes=500-" or "bytes=-200") does not parse as a number
        // and becomes -1 below.
        val end = m.groupValues[2].toLongOrNull()
        // Preserve suffix-range semantics: start < 0 means "last |start| bytes".
        // Caller must resolve with the actual file size; we encode end = -1 as "to-infinity".
        return Pair(start, end ?: -1L)
    }

    /**
     * Tells the client the total size so it can retry with a valid range; no body is sent.
     */
    private fun writeRangeNotSatisfiable(outputStream: OutputStream, size: Long) {
        val h = buildString {
            append("HTTP/1.1 416 Range Not Satisfiable\r\n")
            append("Content-Range: bytes */$size\r\n")
            append("Content-Length: 0\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        outputStream.write(h.toByteArray(Charsets.UTF_8))
        outputStream.flush()
    }

    /**
     * A line ends only at CRLF; a bare LF is kept as content. At end of stream any partial text is
     * returned, and null is returned only when nothing was read.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        var prev = -1
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            // prev tracks the last byte so the \r stored just before \n can be removed.
            if (b == '\n'.code && prev == '\r'.code) {
                // strip trailing \r (was the last byte appended)
                sb.setLength(sb.length - 1)
                return sb.toString()
            }
            // Exceeding 8192 bytes throws, which handleClient catches and logs, closing the
            // connection without a response.
            if (sb.length >= MAX_LINE_LENGTH) throw IOException("request line too long")
            // Each byte maps to one char, so non-ASCII header bytes are kept as single Latin-1
            // characters, not decoded as UTF-8.
            sb.append(b.toChar())
            prev = b
        }
    }

    /** Reads the rest of the headers and returns the value of a Range header, if any. */
    private fun readHeaders(input: BufferedInputStream): String? {
        // Reads until the blank line or end of stream; if several Range headers appear, the last
        // one wins.
        var range: String? = null
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            // Matching is case-insensitive, e.g. "range: bytes=0-" is accepted, and the value is
            // trimmed after the first colon.
            if (line.startsWith("Range:", ignoreCase = true)) {
                range = line.substringAfter(':').trim()
            }
        }
        return range
    }

    /**
     * Content-Length uses the body's character count, which equals its byte count only while code
     * and message are plain ASCII, as they are for every call here.
     */
    private fun writeError(output: OutputStream, code: Int, message: String) {
        val body = "<html><body><h1>$code $message</h1></body></html>"
        val headers = buildString {
            append("HTTP/1.1 $code $message\r\n")
            append("Content-Type: text/html\r\n")
            append("Content-Length: ${body.length}\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        output.write(headers.toByteArray(Charsets.UTF_8))
        output.write(body.toByteArray(Charsets.UTF_8))
        output.flush()
    }

    companion object {
        private const val TAG = "LocalHttpProxy"
        private const val MAX_LINE_LENGTH = 8192
        /**
         * The optional minus in the first group is what allows suffix ranges; the dash between the
         * groups is optional.
         */
        private val RANGE_REGEX = Regex("""bytes=(-?\d+)-?(\d*)""")
    }
}
