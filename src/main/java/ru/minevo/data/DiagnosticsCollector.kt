/*
 * Builds a plain-text diagnostic report from the audio engine, the playback state, the USB DAC
 * repository, the settings flows, the session event log, the DSD device database and the USB
 * descriptor snapshot, then saves it to the public Downloads folder. exportDiagnostics runs on the
 * IO dispatcher and reads most engine values up front, each inside its own try so that a failing
 * getter becomes null. It then appends the sections in a fixed order and passes the text to
 * writeToFile, whose location label is the result. Each setting is read with first(), so each read
 * suspends until that flow emits once.
 */
package ru.minevo.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.DiagnosticsRepository
import ru.minevo.core.repository.UsbDacRepository
import ru.minevo.ui.player.PlaybackController

/**
 * Implements [DiagnosticsRepository] — exports diagnostics from the engine
 * and in-memory conditions to a text file.
 */
@Singleton
class DiagnosticsCollector @Inject constructor(
    private val engine: AudioEngine,
    private val playbackController: PlaybackController,
    private val usbDacRepo: UsbDacRepository,
    private val audioSettings: AudioSettingsRepository,
    private val sessionEventLog: SessionEventLog,
    private val dsdDeviceDb: DsdDeviceDatabase,
    private val usbDescriptorDiagnostics: UsbDescriptorDiagnostics,
    @ApplicationContext private val appContext: Context,
) : DiagnosticsRepository {

    /**
     * Stamp for the file name, which uses only hyphens and underscores, so the name contains no
     * colons or spaces; fullDateFormat below is the readable stamp shown inside the report.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
    private val fullDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * The whole body runs on Dispatchers.IO because it reads files, queries the package manager
     * and writes through the content resolver; the value of withContext is the string from
     * writeToFile.
     */
    override suspend fun exportDiagnostics(): String = withContext(Dispatchers.IO) {
        val state = playbackController.state.value
        // Each engine getter is wrapped on its own, so one throwing call only turns its own
        // section into a fallback line or omits it, and never aborts the export.
        val audioInfo = try { engine.getAudioInfo() } catch (_: Exception) { null }
        val decoded = try { engine.getDecoded() } catch (_: Exception) { null }
        val usbLastError = try { engine.getUsbLastError() } catch (_: Exception) { null }
        val usbDescriptorsSummary = try { engine.getUsbDescriptorsSummary() } catch (_: Exception) { null }
        val usbNegotiationTrace = try { engine.getUsbNegotiationTrace() } catch (_: Exception) { null }
        val byteRingStats = try { engine.getByteRingStats() } catch (_: Exception) { null }
        val usbFeederStats = try { engine.getUsbFeederStats() } catch (_: Exception) { null }
        // A throw while reading the current DAC is treated like no DAC, which prints "DAC not
        // selected in settings" further down.
        val currentDac = try {
            usbDacRepo.currentDac.value
        } catch (_: Exception) {
            null
        }

        val report = buildString {
            appendLine("=== Audiophile's Player - Diagnostic Report ===")
            appendLine("Date: ${fullDateFormat.format(Date())}")
            appendLine("Version: ${appVersion()}")
            // Report schema version: bump when the report layout changes.
            appendLine("Report schema: $REPORT_SCHEMA_VERSION")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            // Host-class fingerprint of the device.
            appendLine("Host-class: ${hostClass()}")
            appendLine()

            // ---- Playback state ----
            appendLine("--- Playback State ---")
            // isPlaying wins; otherwise a loaded track means paused, and no track means stopped.
            appendLine("Status: ${if (state.isPlaying) "playing" else if (state.currentTrack != null) "paused" else "stopped"}")
            state.currentTrack?.let { track ->
                appendLine("Track: ${track.title}")
                appendLine("Artist: ${track.artist}")
                appendLine("Album: ${track.album}")
                appendLine("Format: ${track.format}")
                appendLine("Duration: ${formatDuration(state.durationMs)}")
                appendLine("URI: ${track.uri}")
            }
            appendLine("Position: ${formatDuration(state.positionMs)}")
            appendLine("Queue index: ${state.currentIndex}")
            appendLine("Queue size: ${state.queue.size}")
            appendLine("Shuffle: ${if (state.shuffleEnabled) "on" else "off"}")
            appendLine("Repeat: ${state.repeatMode.name}")
            appendLine()

            // ---- Audio info ----
            appendLine("--- Audio Info ---")
            // A null audioInfo, which also covers a throwing getAudioInfo, takes the elvis branch
            // and prints "Source not open".
            audioInfo?.let { info ->
                appendLine("Sample Rate: ${info.sampleRate} Hz")
                appendLine("Bit Depth: ${info.bitDepth}")
                appendLine("Channels: ${info.channels}")
                appendLine("Float: ${info.isFloat}")
                appendLine("DSD Rate: ${info.dsdRate}")
                appendLine("Output Sample Rate: ${info.outputSampleRate} Hz")
            } ?: appendLine("Source not open")
            appendLine()

            // ---- Output device ----
            appendLine("--- Output Device ---")
            appendLine("Type: ${state.audioOutputType.name}")
            if (!state.activeDeviceName.isNullOrBlank()) appendLine("Name: ${state.activeDeviceName}")
            // A Bluetooth rate of zero or below is treated as not reported and prints no line.
            if (state.btOutputSampleRate > 0) {
                appendLine("BT Sample Rate: ${state.btOutputSampleRate} Hz")
            }
            appendLine()

            // ---- Source container ----
            // Shown only when the opened source exposes more than one track.
            val trackCount = try { engine.getTrackCount() } catch (_: Exception) { -1 }
            val curTrack = try { engine.getCurrentTrack() } catch (_: Exception) { -1 }
            // trackCount falls back to -1 when the getter throws, so this section appears only for
            // a source the engine reports with two or more tracks.
            if (trackCount > 1) {
                appendLine("--- Source Container ---")
                appendLine("Tracks: $trackCount")
                appendLine("Current track: $curTrack")
                appendLine()
            }

            // ---- Engine stats ----
            appendLine("--- Engine Statistics ---")
            // The engine statistics are read by position, so an array with fewer than 12 entries,
            // or a null one, prints "No data" rather than risking an index error.
            if (decoded != null && decoded.size >= 12) {
                appendLine("Decoded frames: ${decoded[0]}")
                appendLine("Total frames: ${decoded[1]}")
                appendLine("EOS: ${decoded[2] == 1L}")
                appendLine("Stream rate: ${decoded[3]} Hz")
                appendLine("Stream channels: ${decoded[4]}")
                appendLine("Source channels: ${decoded[5]}")
                // Sharing mode: Exclusive (engine's own format) vs Shared
                // (system mixer route, which may resample).
                runCatching { engine.getSharingMode() }.getOrNull()?.let { mode ->
                    appendLine(
                        "Sharing mode: $mode" + if (mode == "Shared") " (system mixer route — может ресемплировать)" else "",
                    )
                }
                // SRC activity: decoded[3] = stream rate, decoded[10] = out rate.
                runCatching {
                    // Compares index 3 with index 10. For example, 48000 and 44100 print "SRC
                    // active"; 44100 and 44100 print "SRC: none"; zero or below at index 10 prints
                    // nothing. Any exception is swallowed by runCatching.
                    val appRate = decoded[3]
                    val sourceRate = decoded[10]
                    if (sourceRate > 0) {
                        if (appRate == sourceRate) {
                            appendLine("SRC: none (app outputs source rate $appRate Hz)")
                        } else {
                            appendLine("SRC active: app outputs $appRate Hz, source $sourceRate Hz")
                        }
                    }
                }
                appendLine("Rendered: ${decoded[6]}")
                appendLine("Actual FPS: ${decoded[7]}")
                appendLine("Out bytes: ${decoded[8]}")
                appendLine("Out channels: ${decoded[9]}")
                appendLine("Out rate: ${decoded[10]} Hz")
                appendLine("PCM encoding: ${decoded[11]}")
                // Optional fields, present only when the engine reports them.
                if (decoded.size >= 14) {
                    appendLine("Frames per burst: ${decoded[12]}")
                    appendLine("Buffer capacity: ${decoded[13]} frames")
                }
                // Indices 14 and 16 hold hundredths, so dividing by 100.0 gives the displayed
                // value; for example, -312 becomes -3.12 dBFS.
                if (decoded.size >= 17) {
                    appendLine("Peak level: ${decoded[14] / 100.0} dBFS")
                    appendLine("Clip count: ${decoded[15]}")
                    appendLine("Dynamic range: ${decoded[16] / 100.0} dB")
                }
                // Each optional group is printed only when the array is long enough for its
                // highest index: 14, 17 and 21 entries cover indices 13, 16 and 20.
                if (decoded.size >= 21) {
                    appendLine("Underrun frames: ${decoded[17]}")
                    appendLine("Resampler output rate: ${decoded[18]} Hz")
                    appendLine("Resampler rebuilds: ${decoded[19]}")
                    appendLine("Callback gaps >100ms: ${decoded[20]}")
                }
            } else {
                appendLine("No data (engine not active)")
            }
            appendLine()

            // ---- Device info ----
            appendLine("--- Device Info ---")
            appendLine("Output type: ${state.audioOutputType.name}")
            // This depends only on the output type's isDirectDac flag, not on whether currentDac
            // is non-null.
            appendLine("DAC connected: ${if (state.audioOutputType.isDirectDac) "Yes" else "No"}")
            if (!state.activeDeviceName.isNullOrBlank()) {
                appendLine("Device name: ${state.activeDeviceName}")
            }
            currentDac?.let { dac ->
                appendLine("DAC ID: ${dac.id}")
                appendLine("DAC Name: ${dac.name}")
                appendLine("VID: ${dac.vendorId}")
                appendLine("PID: ${dac.productId}")
                appendLine("Has Audio Interface: ${dac.hasAudioInterface}")
                // DSD32 profile: device entry first, then a vendor-wide raw entry.
                val devProf = dsdDeviceDb.lookup(dac.vendorId, dac.productId)
                val vendorProf = dsdDeviceDb.lookupVendor(dac.vendorId)
                // A device-specific profile takes precedence. A vendor entry is used only when its
                // dsdRaw flag is true, so a vendor entry without raw DSD is reported as "none".
                val profSummary = when {
                    devProf != null -> "device (packing=${devProf.packing}, source=${devProf.source}, confidence=${devProf.confidence})"
                    vendorProf != null && vendorProf.dsdRaw -> "vendor-raw (source=${vendorProf.source}, confidence=${vendorProf.confidence})"
                    else -> "none"
                }
                appendLine("DSD32 profile: $profSummary")
            } ?: appendLine("DAC not selected in settings")
            appendLine()

            // ---- Backend setup (USB route result / failure) ----
            // The last configureUsbBackend outcome and the last user message.
            appendLine("--- Backend Setup (USB route) ---")
            // A blank backendSetup string prints the "not called yet" text, and a null userMessage
            // prints "none".
            appendLine("Last result: ${state.backendSetup.ifBlank { "unknown (configureUsbBackend not called yet)" }}")
            appendLine("Last message: ${state.userMessage ?: "none"}")
            appendLine()

            // ---- USB DAC status ----
            appendLine("--- USB DAC Status ---")
            // The elvis branch runs only when usbLastError is null, which includes the case where
            // the getter threw.
            usbLastError?.let { appendLine("Last USB error: $it") }
                ?: appendLine("No USB errors recorded")
            // Only a successful call prints a line; if getUsbVolumeHardware throws, the USB volume
            // line is left out.
            runCatching { engine.getUsbVolumeHardware() }.onSuccess { hw ->
                appendLine(
                    "USB volume: " +
                        (if (hw) "hardware (Feature Unit)" else "SOFTWARE (truncation path)"),
                )
            }
            // A null or blank summary prints the "not parsed" note instead of the alt-settings
            // block; trimEnd drops trailing newlines so the section spacing stays the same.
            if (!usbDescriptorsSummary.isNullOrBlank()) {
                appendLine("--- USB Alt-Settings (parsed) ---")
                appendLine(usbDescriptorsSummary.trimEnd())
            } else {
                appendLine("USB descriptors: not parsed (OBOE route or no DAC selected)")
            }
            if (!byteRingStats.isNullOrBlank()) {
                appendLine("--- Byte Ring (decoder) ---")
                appendLine(byteRingStats.trimEnd())
            }
            appendLine()

            // ---- USB descriptor dump (hex preview) ----
            val descDump = usbDescriptorDiagnostics.snapshot()
            // A null snapshot leaves the descriptor dump section out entirely.
            if (descDump != null) {
                appendLine("--- USB Descriptor Dump ---")
                appendLine("Source: ${descDump.source}")
                appendLine("Active config: ${descDump.activeConfig}")
                appendLine("Blob size: ${descDump.sizeBytes} bytes")
                appendLine("SHA-256: ${descDump.sha256}")
                // The truncated flag chooses the label only; previewHex is printed exactly as the
                // snapshot holds it.
                appendLine("Preview: ${if (descDump.truncated) "first 1024 bytes" else "full"}")
                appendLine(descDump.previewHex)
                appendLine()
            }

            // ---- USB negotiation trace (current open) ----
            if (!usbNegotiationTrace.isNullOrBlank()) {
                appendLine("--- USB Negotiation Trace ---")
                appendLine(usbNegotiationTrace.trimEnd())
                appendLine()
            }

            // ---- Persisted USB negotiation trace ----
            // Last 80 lines of usb_trace.log from the app's files directory.
            val persistedTrace = File(appContext.filesDir, "usb_trace.log")
            // The file is read only when it exists and is non-empty. A read failure yields null,
            // and null or whitespace-only text skips the section.
            if (persistedTrace.exists() && persistedTrace.length() != 0L) {
                val txt = try {
                    persistedTrace.readText()
                } catch (_: Exception) {
                    null
                }
                if (txt != null && txt.isNotBlank()) {
                    appendLine("--- USB Negotiation Trace (persisted, last 80) ---")
                    // lines() turns a trailing newline into a final empty element, which counts
                    // toward the 80. For example, a 200-line file ending in a newline prints 79
                    // text lines and one empty line.
                    txt.lines().takeLast(80).forEach { appendLine(it) }
                    appendLine()
                }
            }

            // ---- USB feeder health ----
            if (!usbFeederStats.isNullOrBlank()) {
                appendLine("--- USB Feeder (health) ---")
                appendLine(usbFeederStats.trimEnd())
                appendLine()
            }

            // ---- Settings ----
            appendLine("--- Settings ---")
            // Each settings group has its own runCatching, so a failing flow drops only its group.
            // Lines already appended inside a group stay in the report; for example, the sample
            // rate mode is still printed if reading the fixed rate then fails.
            runCatching {
                val dsdMode = audioSettings.dsdMode.first()
                appendLine("DSD mode: ${dsdMode.getDisplayLabel()}")
            }
            runCatching {
                val bitPerfect = audioSettings.bitPerfectEnabled.first()
                appendLine("Bit-perfect: $bitPerfect")
            }
            // Output backend + DAP status (runtime state, no await needed)
            runCatching {
                val backend = engine.getOutputBackend()
                appendLine("Output backend: $backend")
                engine.getDapStatus()?.let { appendLine("DAP track: $it") }
                engine.getOutputLastError()?.let { appendLine("Last output error: $it") }
            }
            runCatching {
                val usbSelected = audioSettings.usbDeviceId.first()
                // A null device ID means no USB DAC is chosen and the system route is used.
                val usbLabel = usbSelected ?: "none (system route)"
                appendLine("USB DAC selected: $usbLabel")
            }
            runCatching {
                val sampleMode = audioSettings.sampleRateMode.first()
                appendLine("Sample rate mode: $sampleMode")
                val fixedRate = audioSettings.fixedSampleRate.first()
                appendLine("Fixed sample rate: $fixedRate Hz")
            }
            runCatching {
                val btStrategy = audioSettings.bluetoothSampleRateStrategy.first()
                appendLine(
                    "Bluetooth sample rate: ${btStrategy.label} (${btStrategy.rateHz} Hz)"
                )
                val btBypass = audioSettings.bluetoothBypassDsp.first()
                appendLine("Bluetooth bypass DSP: $btBypass")
            }
            // USB establish delay + queue depth.
            runCatching {
                val qd = audioSettings.usbQueueDepth.first()
                val delay = audioSettings.usbDacEstablishDelayMs.first()
                appendLine("USB DAC establish delay: $delay ms")
                // Both figures are qd * 32; for example, a queue depth of 4 prints "128 transfers,
                // ~128 ms".
                appendLine("USB ISO queue depth: $qd (→ ${qd * 32} transfers, ~${qd * 32} ms at K=8)")
            }
            runCatching {
                val keepAlive = audioSettings.keepAudioEngineAlive.first()
                appendLine("Keep audio engine alive: $keepAlive")
                val autoFocus = audioSettings.autoRequestAudioFocus.first()
                appendLine("Auto audio focus: $autoFocus")
                val pauseOnDisc = audioSettings.pauseOnDisconnect.first()
                appendLine("Pause on disconnect: $pauseOnDisc")
            }
            runCatching {
                val mode = audioSettings.gaplessTransitionMode.first()
                appendLine("Gapless transition: ${mode.storageKey} (gap ${mode.gapMs} ms)")
            }
            // USB DAC volume range, player volume and USB attach launch.
            runCatching {
                val range = audioSettings.usbDacVolumeRange.first()
                appendLine("USB DAC volume range: ${range.storageKey} (min ${range.minDb} dB)")
                val gain = audioSettings.playerVolume.first()
                // String.format with no locale argument uses the default locale, so 0.5 prints as
                // "0.50", or with a comma on locales that use one.
                appendLine("Player volume: %.2f".format(gain))
                val attachEnabled = audioSettings.usbAttachLaunchEnabled.first()
                appendLine("USB attach launch: $attachEnabled")
            }
            // DSD32 override for the currently-selected DAC.
            runCatching {
                val dacId = audioSettings.usbDeviceId.first()
                // The override is looked up by the selected device ID. A null ID, or an ID missing
                // from the map, prints "none".
                val ov = if (dacId != null) audioSettings.dsd32Overrides.first()[dacId] else null
                val label = if (ov != null) "saved (dsd32=${ov.dsd32}, packing=${ov.packing})" else "none"
                appendLine("DSD32 override for current DAC: $label")
            }
            appendLine()

            // ---- Session events (last 50) ----
            appendLine("--- Session Events (last 50) ---")
            // The snapshot is printed line by line as returned; an empty list prints a placeholder
            // instead.
            val events = sessionEventLog.snapshot()
            if (events.isEmpty()) {
                appendLine("No events recorded")
            } else {
                events.forEach { appendLine(it) }
            }
            appendLine()
        }

        // The name carries a timestamp with one-second resolution, taken when the report is
        // finished rather than when it started.
        val fileName = "minevo_diagnostics_${dateFormat.format(Date())}.txt"
        writeToFile(report, fileName)
    }

    // ----- Helpers -----

    private fun appVersion(): String = try {
        // A null versionName and any lookup exception both produce "unknown", so the header line
        // is always present.
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "unknown"
    } catch (_: Exception) {
        "unknown"
    }

    /**
     * Integer division truncates; for example, 125999 ms is 125 s, which prints "2:05". Minutes
     * are not wrapped into hours, so 3600000 ms prints "60:00".
     */
    private fun formatDuration(ms: Long): String {
        val totalSec = ms / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        return "%d:%02d".format(min, sec)
    }

    /** Writes the report to the public Downloads folder and returns a short location label. */
    private fun writeToFile(content: String, fileName: String): String {
        // The text is encoded as UTF-8 once, and the same bytes are used by every write path
        // below.
        val bytes = content.toByteArray(Charsets.UTF_8)

        // The MediaStore path applies from API 29 (Q); older releases write straight to the public
        // Downloads directory.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+: insert into Downloads via MediaStore (no storage permission).
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // insert returns null when MediaStore cannot create the row; that case goes to the
            // direct-file fallback below.
            val uri = appContext.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values,
            )
            if (uri != null) {
                // If openOutputStream returns null, nothing is written, but the Downloads label is
                // still returned; use closes the stream even when the write throws.
                appContext.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                "$fileName → Downloads"
            } else {
                // Fallback: write directly to public Downloads.
                val fallback = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // An existing file with the same name is overwritten, since FileOutputStream opens
                // without append.
                val file = File(fallback, fileName)
                FileOutputStream(file).use { it.write(bytes) }
                "$fileName → ${file.absolutePath}"
            }
        } else {
            // Before Android 10: write directly to public Downloads.
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Write exceptions here are not caught, so they propagate out of exportDiagnostics to
            // its caller.
            val file = File(downloads, fileName)
            FileOutputStream(file).use { it.write(bytes) }
            "$fileName → ${file.absolutePath}"
        }
    }

    /** Device fingerprint: hardware and model with a hash of both. */
    private fun hostClass(): String {
        // String.hashCode is specified by Java and does not change between runs for the same
        // hardware and model. toHexString writes a negative hash as eight hex digits in two's
        // complement.
        val fp = Build.HARDWARE + "|" + Build.MODEL
        return "${fp} (hash=${Integer.toHexString(fp.hashCode())})"
    }

    companion object {
        private const val TAG = "DiagnosticsCollector"

        /** Report schema version. Bump when the layout of the report changes. */
        const val REPORT_SCHEMA_VERSION = 1
    }
}
