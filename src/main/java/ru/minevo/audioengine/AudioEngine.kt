/*
 * Wraps a native audio engine from the "audio_engine" library: create() builds an instance and
 * init() stores the pointer returned by nativeInit, which also receives the instance so native
 * code can call back into it. Most public methods forward straight to external functions on the
 * caller's thread. Play, pause, stop, output release, stream reset, seek, backend switch and USB
 * connection instead go through internal suspend *Raw functions that switch to Dispatchers.IO, and
 * TransitionLease exposes them to bodies passed to transition(). Those bodies wait in an unlimited
 * channel that the coroutine from startTransitions() drains one at a time in submission order, and
 * stopTransitions() or dispose() make later bodies be skipped. Native callbacks turn integer codes
 * into AudioEngineEvent values and tryEmit them on events.
 */
package ru.minevo.audioengine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Kotlin-обёртка над нативным аудио-движком (libaudio_engine). */
class AudioEngine private constructor() {

    /**
     * Lease, выдаваемый в `transition`'е: через него тело перехода управляет нативным движком.
     */
    class TransitionLease(private val engine: AudioEngine) {

        /**
         * Each lease method calls the engine's matching *Raw function, which moves the native call
         * onto Dispatchers.IO, so a transition body may call these from any dispatcher. All bodies
         * receive the same lease instance held in the engine's lease field.
         */
        suspend fun play() = engine.playRaw()

        suspend fun pause() = engine.pauseRaw()

        suspend fun stop() = engine.stopRaw()

        /** Освобождает output-device. */
        suspend fun releaseOutput() = engine.releaseOutputRaw()

        suspend fun resetStream() = engine.resetStreamRaw()

        /**
         * The millisecond value goes to nativeSeekToMs unchanged; nothing on the Kotlin side
         * clamps it to the duration.
         */
        suspend fun seekToMs(ms: Long) = engine.seekToMsRaw(ms)

        /** Переключает output-бэкенд через lease. */
        suspend fun setOutputBackend(backend: OutputBackend) = engine.setOutputBackendRaw(backend)

        /** Передаёт fd USB-подключения в native через lease; возвращает результат native-вызова. */
        suspend fun setUsbConnection(fd: Int): Boolean = engine.setUsbConnectionRaw(fd)
    }

    /**
     * Integer codes for the clockPolicy argument of setUsbResolvedQuirks, which forwards the value
     * without checking it against these two constants.
     */
    object UsbClockPolicy {
        const val STRICT = 0
        const val TRUST_SET_CUR = 1
    }

    /**
     * Zero means not initialised or already disposed. init() sets it from nativeInit, and
     * dispose() calls nativeDispose only while it is nonzero and then resets it, so a second
     * dispose, including the one from finalize, does nothing.
     */
    private var nativePtr: Long = 0

    /** Читатель диапазонов байт источника, вызывается из native. */
    fun interface RangeReader {
        /**
         * Implementations get a byte offset, a requested length and a buffer to fill, and return
         * an Int to the native caller; the same interface is taken by setSourceRangeStream and
         * prepareNextRangeStream.
         */
        fun readRange(offset: Long, length: Int, out: ByteArray): Int
    }

    /**
     * There is no replay and there are 16 extra buffer slots, so tryEmit never suspends. Events
     * emitted while nobody collects are not kept, and when a slow collector leaves the buffer
     * full, tryEmit returns false and the event is lost.
     */
    private val _events = MutableSharedFlow<AudioEngineEvent>(extraBufferCapacity = 16)
    /** Hot-поток событий от нативного движка (Completion / Error / ICY). */
    val events: SharedFlow<AudioEngineEvent> = _events.asSharedFlow()

    /** Дедупликация однократных warning'ов про lifecycle-вызов с UI-потока (adb-лог). */
    private val uiThreadWarned = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Warn (не throw), если [op] вызван с UI-потока; каждый [op] логируется один раз.
     */
    private fun warnIfUiThread(op: String) {
        // On a thread without a Looper, myLooper() returns null, which also differs from the main
        // looper, so only the main thread gets past this check.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) return
        // add returns true only the first time an op name is stored, and the concurrent set lets
        // several threads call this without extra locking.
        if (uiThreadWarned.add(op)) {
            android.util.Log.e("AudioEngine", "blocking lifecycle call from UI thread: $op")
        }
    }

    /**
     * Re-enables transition processing before creating the native side, so calling init() again
     * after dispose() lets queued bodies run again. It returns false when nativeInit yields 0.
     */
    fun init(): Boolean {
        transitionsEnabled = true
        nativePtr = nativeInit(this)
        return nativePtr != 0L
    }

    /**
     * The source setters run synchronously on the caller's thread and return the native Boolean
     * result; with setSourceFd's defaults, offset 0 and length -1 are passed through unchanged.
     */
    fun setSource(path: String): Boolean = nativeSetSource(path)
    fun setSourceFd(fd: Int, offset: Long = 0L, length: Long = -1L): Boolean =
        nativeSetSourceFd(fd, offset, length)
    /**
     * formatHint defaults to 0, the value of FORMAT_AUTO in the companion.
     */
    fun setSourceRangeStream(callback: RangeReader, totalSize: Long, formatHint: Int = 0): Boolean =
        nativeSetSourceRangeStream(callback, totalSize, formatHint)
    fun setSourceUrl(url: String): Boolean = nativeSetSourceUrl(url)

    /**
     * Volume is clamped to 0..1 before the native call, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
     * This is the only setter that checks for the UI thread.
     */
    fun setVolume(vol: Float) {
        warnIfUiThread("setVolume")
        nativeSetVolume(vol.coerceIn(0f, 1f))
    }
    /**
     * Clamped to -100..-1 dB, so -120 is sent as -100 and 0 is sent as -1.
     */
    fun setUsbVolumeDacRangeDb(minDb: Float) {
        nativeSetUsbVolumeDacRangeDb(minDb.coerceIn(-100f, -1f))
    }
    fun setUsbDsdVolumeLock(enabled: Boolean) {
        nativeSetUsbDsdVolumeLock(enabled)
    }
    fun setUsbTracePersistPath(path: String) {
        nativeSetUsbTracePersistPath(path)
    }
    fun setUsbDsdFuUnsafe(enabled: Boolean, dacKey: String = "") {
        nativeSetUsbDsdFuUnsafe(enabled, dacKey)
    }
    /**
     * The last three parameters have defaults (true, true and an empty key), and all six values go
     * to native in the same order.
     */
    fun setUsbTransportProfile(reclaimOnSwitch: Boolean, drainDsdExit: Boolean, fuMaskNewWire: Boolean,
                               fuProbeOnOpen: Boolean = true, dsdSeamMasking: Boolean = true, dacKey: String = "") {
        nativeSetUsbTransportProfile(reclaimOnSwitch, drainDsdExit, fuMaskNewWire, fuProbeOnOpen, dsdSeamMasking,
            dacKey)
    }
    /**
     * settleDelayMs and dacKey are forwarded without range checks.
     */
    fun setUsbResolvedQuirks(clockPolicy: Int, settleDelayMs: Int, dacKey: String = "") {
        nativeSetUsbResolvedQuirks(clockPolicy, settleDelayMs, dacKey)
    }
    /**
     * Only the enum's native Int reaches the engine.
     */
    fun setDsdMode(mode: DsdMode) = nativeSetDsdMode(mode.native)
    fun setDeviceId(id: Int) = nativeSetDeviceId(id)

    /**
     * Runs on Dispatchers.IO and sends the backend's native Int. getOutputBackend maps the value
     * back with OutputBackend.byNative.
     */
    internal suspend fun setOutputBackendRaw(backend: OutputBackend) =
        withContext(Dispatchers.IO) { nativeSetOutputBackend(backend.native) }

    fun setDapDsdSpec(candidates: IntArray, packing: Int, packingAtRate: Int, packingAlt: Int,
                      dsdParams: String, resetParams: String, sysfsNode: String) =
        nativeSetDapDsdSpec(candidates, packing, packingAtRate, packingAlt, dsdParams, resetParams, sysfsNode)
    /** Обработчик для применения DAP-параметров. */
    var dapParamsHandler: ((String) -> Boolean)? = null
    /**
     * Handled entirely in Kotlin: it returns the handler's result, or false when no handler is
     * set.
     */
    fun applyDapParams(params: String): Boolean = dapParamsHandler?.invoke(params) ?: false
    fun setUsbDescriptors(rawDescriptors: ByteArray, source: String, activeConfig: Int): Boolean =
        nativeSetUsbDescriptors(rawDescriptors, source, activeConfig)
    /** Вызов nativeSetUsbConnection на Dispatchers.IO. */
    internal suspend fun setUsbConnectionRaw(fd: Int): Boolean =
        withContext(Dispatchers.IO) { nativeSetUsbConnection(fd) }
    /**
     * Both integers are passed through without validation.
     */
    fun setUsbAdvancedParams(establishDelayMs: Int, queueDepth: Int) =
        nativeSetUsbAdvancedParams(establishDelayMs, queueDepth)
    /**
     * mode is meant to take one of the DSD32_MODE_* constants, but the value is not checked here.
     * Unset packing and maxDsdRate go out as 0.
     */
    fun setDsd32Permission(mode: Int, packing: Int = 0, maxDsdRate: Int = 0, dacKey: String = "") =
        nativeSetDsd32Permission(mode, packing, maxDsdRate, dacKey)
    /** Включает/выключает native DSD watchdog. */
    fun setNativeDsdWatchdogEnabled(enabled: Boolean) = nativeSetNativeDsdWatchdogEnabled(enabled)
    /**
     * These getters are synchronous native queries on the caller's thread and return whatever the
     * native side reports.
     */
    fun isUsbRoute(): Boolean = nativeIsUsbRoute()
    fun isUsbOutputActive(): Boolean = nativeIsUsbOutputActive()
    fun getUsbLastError(): String = nativeGetUsbLastError()
    /** Активный output-бэкенд. */
    fun getOutputBackend(): OutputBackend = OutputBackend.byNative(nativeGetOutputBackend())
    /** Текст последней ошибки output-бэкенда. */
    fun getOutputLastError(): String = nativeGetOutputLastError()
    fun getDapStatus(): String = nativeGetDapStatus()
    fun getUsbVolumeHardware(): Boolean = nativeGetUsbVolumeHardware()
    /** Сводка по активному USB-подключению. */
    fun getUsbDescriptorsSummary(): String = nativeGetUsbDescriptorsSummary()

    /** Trace переговоров USB. */
    fun getUsbNegotiationTrace(): String = nativeGetUsbNegotiationTrace()

    fun getSharingMode(): String = nativeGetSharingMode()

    /** Статистика byte-ring. */
    fun getByteRingStats(): String = nativeGetByteRingStats()

    /** Статистика USB-feeder'а. */
    fun getUsbFeederStats(): String = nativeGetUsbFeederStats()

    /**
     * Each lifecycle call blocks an IO worker thread rather than the calling coroutine's thread.
     * Because they are internal, other modules reach them only through TransitionLease.
     */
    internal suspend fun playRaw() = withContext(Dispatchers.IO) { nativePlay() }
    internal suspend fun pauseRaw() = withContext(Dispatchers.IO) { nativePause() }
    internal suspend fun stopRaw() = withContext(Dispatchers.IO) { nativeStop() }
    internal suspend fun releaseOutputRaw() = withContext(Dispatchers.IO) { nativeReleaseOutput() }
    internal suspend fun resetStreamRaw() = withContext(Dispatchers.IO) { nativeResetStream() }
    /**
     * The prepareNext* functions take the same arguments and defaults as the matching setSource*
     * functions. cancelNext and consumeIsoSeamFailure take no arguments.
     */
    fun prepareNextFd(fd: Int, offset: Long = 0L, length: Long = -1L): Boolean =
        nativePrepareNextFd(fd, offset, length)
    fun prepareNextPath(path: String): Boolean = nativePrepareNextPath(path)
    fun prepareNextRangeStream(callback: RangeReader, totalSize: Long, formatHint: Int = 0): Boolean =
        nativePrepareNextRangeStream(callback, totalSize, formatHint)
    fun prepareNextIsoTrack(trackNum: Int): Boolean = nativePrepareNextIsoTrack(trackNum)
    fun consumeIsoSeamFailure(): Boolean = nativeConsumeIsoSeamFailure()
    fun cancelNext() = nativeCancelNext()

    internal suspend fun seekToMsRaw(ms: Long) =
        withContext(Dispatchers.IO) { nativeSeekToMs(ms) }
    /**
     * Duration, position and decoded-position getters return native milliseconds as they are.
     */
    fun getDurationMs(): Long = nativeGetDurationMs()
    fun getPositionMs(): Long = nativeGetPositionMs()
    /** Позиция декодера в мс. */
    fun getDecodedFramesMs(): Long = nativeGetDecodedFramesMs()
    fun isPlaying(): Boolean = nativeIsPlaying()
    /** [sampleRate, bitDepth, channelCount, isDsd, dsdFormat, outputRate] — данные о потоке. */
    fun getAudioInfo(): EngineAudioInfo {
        // A null array or one with fewer than five entries gives the defaults 44100, 16, 2, false,
        // 0, 48000. isDsd is true only when entry 3 equals 1. A five-entry array such as [96000,
        // 24, 2, 0, 0] keeps its values and gets outputRate 48000.
        val a = nativeGetAudioInfo()?.takeIf { it.size >= 5 } ?: return EngineAudioInfo(44100, 16, 2, false, 0, 48000)
        return EngineAudioInfo(a[0].toInt(), a[1].toInt(), a[2].toInt(), a[3] == 1L, a[4].toInt(),
            if (a.size >= 6) a[5].toInt() else 48000)
    }
    /**
     * A null native result is replaced by the three-element array [0, -1, 0].
     */
    fun getDecoded(): LongArray = nativeGetDecoded() ?: longArrayOf(0, -1, 0)
    fun getIcyTitle(): String = nativeGetIcyTitle()
    fun getTags(): Array<String> = nativeGetTags()
    fun getArtwork(): ByteArray? = nativeGetArtwork()
    fun getTrackCount(): Int = nativeGetTrackCount()
    fun selectTrack(trackNum: Int): Boolean = nativeSelectTrack(trackNum)
    fun getCurrentTrack(): Int = nativeGetCurrentTrack()
    // DSP setters: через setDspParam с id параметра (DSP_*).
    fun setDspParam(paramId: Int, value: Float) = nativeSetDspParam(paramId, value)
    /**
     * The boolean DSP setters send 1f for enabled and 0f for disabled through the single
     * setDspParam entry point.
     */
    fun setDspGlobalEnabled(enabled: Boolean) = setDspParam(DSP_GLOBAL_ENABLED, if (enabled) 1f else 0f)
    fun setDspPreampGainDb(db: Float) = setDspParam(DSP_PREAMP_GAIN_DB, db)
    fun setDspPreampEnabled(enabled: Boolean) = setDspParam(DSP_PREAMP_ENABLED, if (enabled) 1f else 0f)
    fun setDspBalanceLeft(v: Float) = setDspParam(DSP_BALANCE_LEFT, v)
    fun setDspBalanceRight(v: Float) = setDspParam(DSP_BALANCE_RIGHT, v)
    fun setDspBalanceEnabled(enabled: Boolean) = setDspParam(DSP_BALANCE_ENABLED, if (enabled) 1f else 0f)
    fun setDspCrossfeedEnabled(enabled: Boolean) = setDspParam(DSP_CROSSFEED_ENABLED, if (enabled) 1f else 0f)
    fun setDspCrossfeedCutoff(freq: Float) = setDspParam(DSP_CROSSFEED_CUTOFF, freq)
    fun setDspCrossfeedLevelDb(db: Float) = setDspParam(DSP_CROSSFEED_LEVEL_DB, db)
    fun setDspEqEnabled(enabled: Boolean) = setDspParam(DSP_EQ_ENABLED, if (enabled) 1f else 0f)
    /**
     * The EQ band count, band shape and per-band switch use their own native calls instead of
     * setDspParam. type is expected to be one of the BIQUAD_* constants.
     */
    fun setDspEqBandCount(count: Int) = nativeSetDspEqBandCount(count)
    fun setDspEqBand(bandIndex: Int, freq: Float, gainDb: Float, q: Float, type: Int) =
        nativeSetDspEqBand(bandIndex, freq, gainDb, q, type)
    fun setDspEqBandEnabled(bandIndex: Int, enabled: Boolean) = nativeSetDspEqBandEnabled(bandIndex, enabled)
    fun setDspMonoMakerEnabled(enabled: Boolean) = setDspParam(DSP_MONOMAKER_ENABLED, if (enabled) 1f else 0f)
    fun setDspMonoMakerCutoff(freq: Float) = setDspParam(DSP_MONOMAKER_CUTOFF, freq)
    fun setDspLimiterEnabled(enabled: Boolean) = setDspParam(DSP_LIMITER_ENABLED, if (enabled) 1f else 0f)
    fun setDspLimiterThreshold(db: Float) = setDspParam(DSP_LIMITER_THRESHOLD, db)
    fun setDspLimiterRelease(ms: Float) = setDspParam(DSP_LIMITER_RELEASE, ms)
    fun setDspWidenerEnabled(enabled: Boolean) = setDspParam(DSP_WIDENER_ENABLED, if (enabled) 1f else 0f)
    fun setDspWidenerWidth(w: Float) = setDspParam(DSP_WIDENER_WIDTH, w)
    fun setDspWidenerCutoff(freq: Float) = setDspParam(DSP_WIDENER_CUTOFF, freq)
    fun setDspReplayGainEnabled(enabled: Boolean) = setDspParam(DSP_REPLAYGAIN_ENABLED, if (enabled) 1f else 0f)
    fun setDspReplayGainTrackGain(db: Float) = setDspParam(DSP_REPLAYGAIN_TRACK_GAIN, db)
    fun setDspReplayGainAlbumGain(db: Float) = setDspParam(DSP_REPLAYGAIN_ALBUM_GAIN, db)
    fun setDspReplayGainPeak(db: Float) = setDspParam(DSP_REPLAYGAIN_PEAK, db)
    fun setDspReplayGainAlbumMode(album: Boolean) = setDspParam(DSP_REPLAYGAIN_ALBUM_MODE, if (album) 1f else 0f)
    /**
     * The sample-rate, DAC, gapless and visualisation calls are synchronous passthroughs with no
     * range checks on the Kotlin side.
     */
    fun setSampleRateMode(mode: Int) = nativeSetSampleRateMode(mode)
    fun setFixedSampleRate(rate: Int) = nativeSetFixedSampleRate(rate)
    fun setInternalDacMode(enabled: Boolean) = nativeSetInternalDacMode(enabled)
    /** Включает/выключает сбор analysis-данных в native. */
    fun setAnalysisEnabled(enabled: Boolean) = nativeSetAnalysisEnabled(enabled)
    fun setGaplessParams(transitionMode: Int, gapMs: Int) = nativeSetGaplessParams(transitionMode, gapMs)
    fun getVizSnapshot(): FloatArray = nativeGetVizSnapshot()

    /** Идемпотентно: останавливает очередь переходов и освобождает native-движок. */
    fun dispose() {
        // Stopping transitions first means bodies still queued are skipped rather than run against
        // a disposed engine. The consumer coroutine itself is not cancelled and keeps draining the
        // channel.
        stopTransitions()
        if (nativePtr != 0L) {
            nativeDispose()
            nativePtr = 0
        }
    }

    /** Вызывается из native — постим в MutableSharedFlow. */
    @Suppress("unused")
    fun onNativeEvent(type: Int, arg1: Long, arg2: String?) {
        // An unknown type is ignored. An Error with a null message gets a fixed text, while ICY
        // metadata with a null string returns without emitting anything.
        val ev: AudioEngineEvent = when (type) {
            EVENT_COMPLETION -> AudioEngineEvent.Completion
            EVENT_ERROR -> AudioEngineEvent.Error(arg2 ?: "Unknown engine error")
            EVENT_ICY_METADATA -> AudioEngineEvent.IcyMetadata(arg2 ?: return)
            EVENT_GAPLESS_TRANSITION -> AudioEngineEvent.GaplessTransition
            EVENT_OBOE_DOP_WARNING -> AudioEngineEvent.OboeDopWarning
            else -> return
        }
        // The Boolean from tryEmit is not checked, so an event that does not fit in the buffer is
        // dropped silently.
        _events.tryEmit(ev)
    }

    /** Вызывается из native. */
    @Suppress("unused")
    fun onDsdModeFallback(requestedMode: Int, actualMode: Int, reason: Int) {
        // The native mode and reason integers are converted through DsdMode.byNative and
        // FallbackReason.fromNative before the event is emitted.
        val ev = AudioEngineEvent.DsdModeFallback(
            requested = DsdMode.byNative(requestedMode),
            actual = DsdMode.byNative(actualMode),
            reason = FallbackReason.fromNative(reason),
        )
        _events.tryEmit(ev)
    }

    /** Вызывается из native. */
    @Suppress("unused")
    fun onRateMismatch(requestedRate: Int, actualRate: Int) {
        // Both rates are copied unchanged into the warning event.
        _events.tryEmit(
            AudioEngineEvent.RateMismatchWarning(
                requestedRate = requestedRate,
                actualRate = actualRate,
            )
        )
    }

    /**
     * Runs when the object is garbage-collected. Because dispose() is idempotent, an earlier
     * explicit dispose makes this a no-op.
     */
    protected fun finalize() {
        dispose()
    }

    /**
     * Запускает последовательную обработку очереди [transition] в [scope] на Dispatchers.IO.
     */
    fun startTransitions(scope: CoroutineScope) {
        // Each call launches its own consumer coroutine in the given scope. The for loop suspends
        // while the channel is empty and ends only when the scope is cancelled or the loop throws.
        scope.launch(Dispatchers.IO) {
            for ((reason, body) in transitionQueue) {
                // Skipped entries are still removed from the channel, so a later init() does not
                // replay them.
                if (!transitionsEnabled) {
                    android.util.Log.i("AudioEngine", "transition $reason skipped: stopped")
                    continue
                }
                // elapsedRealtime is monotonic, so wall-clock changes do not distort the measured
                // duration.
                val startedAt = android.os.SystemClock.elapsedRealtime()
                var failed = false
                try {
                    body(lease)
                } catch (e: CancellationException) {
                    // When the consumer's own scope is cancelled, isActive is false and the
                    // exception is rethrown, which ends the loop. A cancellation raised only
                    // inside the body, such as a timeout inside it, is logged, failed stays false,
                    // and the next item runs.
                    if (!isActive) throw e
                    // Отмена только тела перехода не останавливает обработку очереди.
                    android.util.Log.e("AudioEngine", "transition $reason cancelled: ${e.message}")
                } catch (e: Exception) {
                    // Only Exception is caught, so an Error thrown by a body ends the consumer
                    // coroutine and nothing after it is processed.
                    failed = true
                    android.util.Log.e("AudioEngine", "transition $reason failed: ${e.message}", e)
                }
                // The duration is measured after success, cancellation and failure alike.
                val durMs = android.os.SystemClock.elapsedRealtime() - startedAt
                android.util.Log.i("AudioEngine", "transition $reason: ${durMs} ms")
                // Сообщаем только о медленных или упавших переходах.
                if (durMs >= kSlowTransitionMs || failed) {
                    // The callback fires when the body took at least 3000 ms or threw. A 3200 ms
                    // success reports failed=false, a 1000 ms failure reports failed=true, and a
                    // 1000 ms success is only logged. Exceptions from the callback are swallowed
                    // so the queue keeps going.
                    try { onSlowTransition?.invoke(reason, durMs, failed) } catch (_: Throwable) {}
                }
            }
        }
    }

    /** Колбэк о медленном или упавшем переходе. */
    @Volatile
    var onSlowTransition: ((reason: String, durationMs: Long, failed: Boolean) -> Unit)? = null

    /**
     * Последующие переходы из очереди пропускаются.
     */
    fun stopTransitions() {
        // This does not interrupt a body that is already running or stop the consumer; it only
        // makes the loop skip each later entry.
        transitionsEnabled = false
    }

    /**
     * The flag is written from the threads that call init, dispose and stopTransitions and read on
     * the IO consumer, so it is marked volatile.
     */
    @Volatile
    private var transitionsEnabled = true

    fun transition(reason: String, body: suspend TransitionLease.() -> Unit) {
        // With an unlimited channel, trySend does not suspend and its result is ignored. Bodies
        // sent before startTransitions wait in the channel, and bodies sent after stopTransitions
        // are queued but then skipped.
        transitionQueue.trySend(reason to body)
    }

    /**
     * The channel carries the reason string and the body together so the consumer can log and
     * report each run by name.
     */
    private val transitionQueue = Channel<Pair<String, suspend TransitionLease.() -> Unit>>(Channel.UNLIMITED)
    /**
     * One lease per engine, passed to every transition body.
     */
    private val lease = TransitionLease(this)

    /**
     * The external declarations are bound by JNI to the library loaded in the companion's init
     * block. None of them takes nativePtr as an argument.
     */
    private external fun nativeCancelNext()
    private external fun nativeConsumeIsoSeamFailure(): Boolean
    private external fun nativeDispose()
    private external fun nativeGetArtwork(): ByteArray?
    private external fun nativeGetAudioInfo(): LongArray?
    private external fun nativeGetByteRingStats(): String
    private external fun nativeGetCurrentTrack(): Int
    private external fun nativeGetDapStatus(): String
    private external fun nativeGetDecoded(): LongArray?
    private external fun nativeGetDecodedFramesMs(): Long
    private external fun nativeGetDurationMs(): Long
    private external fun nativeGetIcyTitle(): String
    private external fun nativeGetOutputBackend(): Int
    private external fun nativeGetOutputLastError(): String
    private external fun nativeGetPositionMs(): Long
    private external fun nativeGetSharingMode(): String
    private external fun nativeGetTags(): Array<String>
    private external fun nativeGetTrackCount(): Int
    private external fun nativeGetUsbDescriptorsSummary(): String
    private external fun nativeGetUsbFeederStats(): String
    private external fun nativeGetUsbLastError(): String
    private external fun nativeGetUsbNegotiationTrace(): String
    private external fun nativeGetUsbVolumeHardware(): Boolean
    private external fun nativeGetVizSnapshot(): FloatArray
    /**
     * The engine passes itself, which gives native code the object on which it calls
     * onNativeEvent, onDsdModeFallback, onRateMismatch and RangeReader.readRange.
     */
    private external fun nativeInit(kotlinEngine: Any): Long
    private external fun nativeIsPlaying(): Boolean
    private external fun nativeIsUsbOutputActive(): Boolean
    private external fun nativeIsUsbRoute(): Boolean
    private external fun nativePause()
    private external fun nativePlay()
    private external fun nativePrepareNextFd(fd: Int, offset: Long, length: Long): Boolean
    private external fun nativePrepareNextIsoTrack(trackNum: Int): Boolean
    private external fun nativePrepareNextPath(path: String): Boolean
    private external fun nativePrepareNextRangeStream(callback: RangeReader, totalSize: Long, formatHint: Int): Boolean
    private external fun nativeReleaseOutput()
    private external fun nativeResetStream()
    private external fun nativeSeekToMs(ms: Long)
    private external fun nativeSelectTrack(trackNum: Int): Boolean
    private external fun nativeSetAnalysisEnabled(enabled: Boolean)
    private external fun nativeSetDapDsdSpec(candidates: IntArray, packing: Int, packingAtRate: Int, packingAlt: Int,
                                             dsdParams: String, resetParams: String, sysfsNode: String)
    private external fun nativeSetDeviceId(id: Int)
    private external fun nativeSetDsd32Permission(mode: Int, packing: Int, maxDsdRate: Int, dacKey: String)
    private external fun nativeSetDsdMode(mode: Int)
    private external fun nativeSetDspEqBand(bandIndex: Int, freq: Float, gainDb: Float, q: Float, type: Int)
    private external fun nativeSetDspEqBandCount(count: Int)
    private external fun nativeSetDspEqBandEnabled(bandIndex: Int, enabled: Boolean)
    private external fun nativeSetDspParam(paramId: Int, value: Float)
    private external fun nativeSetFixedSampleRate(rate: Int)
    private external fun nativeSetGaplessParams(transitionMode: Int, gapMs: Int)
    private external fun nativeSetInternalDacMode(enabled: Boolean)
    private external fun nativeSetNativeDsdWatchdogEnabled(enabled: Boolean)
    private external fun nativeSetOutputBackend(backend: Int)
    private external fun nativeSetSampleRateMode(mode: Int)
    private external fun nativeSetSource(path: String): Boolean
    private external fun nativeSetSourceFd(fd: Int, offset: Long, length: Long): Boolean
    private external fun nativeSetSourceRangeStream(callback: RangeReader, totalSize: Long, formatHint: Int): Boolean
    private external fun nativeSetSourceUrl(url: String): Boolean
    private external fun nativeSetUsbAdvancedParams(establishDelayMs: Int, queueDepth: Int)
    private external fun nativeSetUsbConnection(fd: Int): Boolean
    private external fun nativeSetUsbDescriptors(rawDescriptors: ByteArray, source: String, activeConfig: Int): Boolean
    private external fun nativeSetUsbDsdFuUnsafe(enabled: Boolean, dacKey: String)
    private external fun nativeSetUsbDsdVolumeLock(enabled: Boolean)
    private external fun nativeSetUsbResolvedQuirks(clockPolicy: Int, settleDelayMs: Int, dacKey: String)
    private external fun nativeSetUsbTracePersistPath(path: String)
    private external fun nativeSetUsbTransportProfile(reclaimOnSwitch: Boolean, drainDsdExit: Boolean,
                                                      fuMaskNewWire: Boolean, fuProbeOnOpen: Boolean,
                                                      dsdSeamMasking: Boolean, dacKey: String)
    private external fun nativeSetUsbVolumeDacRangeDb(minDb: Float)
    private external fun nativeSetVolume(vol: Float)
    private external fun nativeStop()

    companion object {
        init {
            // This runs when the class is initialised, so the library is loaded before any
            // external function can be called.
            System.loadLibrary("audio_engine")
        }

        // Values for the type argument of setDspEqBand.
        const val BIQUAD_LOWPASS   = 0
        const val BIQUAD_HIGHPASS  = 1
        const val BIQUAD_BANDPASS  = 2
        const val BIQUAD_NOTCH     = 3
        const val BIQUAD_PEAKING   = 4
        const val BIQUAD_LOWSHELF  = 5
        const val BIQUAD_HIGHSHELF = 6

        // Values for the mode argument of setDsd32Permission.
        const val DSD32_MODE_NONE       = 0
        const val DSD32_MODE_ALLOW      = 1
        const val DSD32_MODE_DENY       = 2
        const val DSD32_MODE_RAW_VENDOR = 3

        // Values for formatHint in the range-stream setters; FORMAT_AUTO is their default.
        const val FORMAT_AUTO = 0
        const val FORMAT_PCM  = 1
        const val FORMAT_DSD  = 2

        // These codes must match the type values that native code passes to onNativeEvent, because
        // any other value is ignored.
        private const val EVENT_COMPLETION         = 1
        private const val EVENT_ERROR              = 2
        private const val EVENT_ICY_METADATA       = 3
        private const val EVENT_GAPLESS_TRANSITION = 4
        private const val EVENT_OBOE_DOP_WARNING   = 5

        /** Порог «медленного» перехода для [onSlowTransition], мс. */
        private const val kSlowTransitionMs = 3000L

        // Id DSP-параметров для setDspParam; *_ENABLED: 0.0 = выключено, 1.0 = включено.
        const val DSP_GLOBAL_ENABLED      = 4
        // The ids are not declared in numeric order; DSP_GLOBAL_ENABLED uses 4. Each value must
        // match the id the native side expects.
        const val DSP_PREAMP_GAIN_DB      = 1
        const val DSP_PREAMP_ENABLED      = 5
        const val DSP_BALANCE_LEFT        = 2
        const val DSP_BALANCE_RIGHT       = 3
        const val DSP_BALANCE_ENABLED     = 6
        const val DSP_CROSSFEED_ENABLED   = 7
        const val DSP_CROSSFEED_CUTOFF    = 8
        const val DSP_CROSSFEED_LEVEL_DB  = 9
        const val DSP_EQ_ENABLED          = 10
        const val DSP_MONOMAKER_ENABLED   = 11
        const val DSP_MONOMAKER_CUTOFF    = 12
        const val DSP_LIMITER_ENABLED     = 13
        const val DSP_LIMITER_THRESHOLD   = 14
        const val DSP_LIMITER_RELEASE     = 15
        const val DSP_WIDENER_ENABLED     = 16
        const val DSP_WIDENER_WIDTH       = 17
        const val DSP_WIDENER_CUTOFF      = 18
        const val DSP_REPLAYGAIN_ENABLED  = 19
        const val DSP_REPLAYGAIN_TRACK_GAIN = 20
        const val DSP_REPLAYGAIN_ALBUM_GAIN = 21
        const val DSP_REPLAYGAIN_PEAK     = 22
        const val DSP_REPLAYGAIN_ALBUM_MODE = 23

        // This is a static native call, so no engine instance or init() is needed.
        fun readSacdMetadata(path: String): SacdMetadata? = parseSacdMeta(nativeReadSacdMeta(path))

        // The reader is typed as Any and passed straight to native code without a Kotlin-side type
        // check.
        fun readSacdMetadataRange(reader: Any, totalSize: Long): SacdMetadata? =
            parseSacdMeta(nativeReadSacdMetaRange(reader, totalSize))

        /** Формат: [album, artist, trackCount, (title, durationMs) × trackCount]. */
        private fun parseSacdMeta(arr: Array<String>?): SacdMetadata? {
            // A null array or one with fewer than three entries gives null.
            if (arr == null || arr.size < 3) return null
            // A non-numeric count becomes 0, and the next line then returns null.
            val trackCount = arr[2].toIntOrNull() ?: 0
            // The array needs three header entries plus two per track. For ["A", "B", "2", "T1",
            // "1000", "T2", "x"], size 7 equals 2*2+3, which yields T1 at 1000 ms and T2 at 0 ms
            // because "x" does not parse. Extra trailing entries are ignored.
            if (trackCount <= 0 || arr.size < trackCount * 2 + 3) return null
            val tracks = (0 until trackCount).map { i ->
                SacdTrackInfo(arr[i * 2 + 3], arr[i * 2 + 3 + 1].toLongOrNull() ?: 0L)
            }
            return SacdMetadata(arr[0], arr[1], tracks)
        }

        // @JvmStatic makes these static natives on the companion, so they are bound without an
        // engine instance.
        @JvmStatic
        private external fun nativeReadSacdMeta(path: String): Array<String>?

        @JvmStatic
        private external fun nativeReadSacdMetaRange(callback: Any, totalSize: Long): Array<String>?

        fun create(): AudioEngine {
            val engine = AudioEngine()
            // When init() returns false, check throws IllegalStateException with this message and
            // the half-built engine is never returned.
            check(engine.init()) { "AudioEngine nativeInit failed" }
            return engine
        }
    }

}
