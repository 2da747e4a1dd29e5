package ru.minevo.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioInfo
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.SigNode
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.WireVerification
import ru.minevo.ui.player.PlaybackController

/**
 * PlaybackController backed by AudioEngine. It builds the signal-path description, holds the USB
 * keep-alive track, and caps the system stream volume.
 */
@Singleton
class EnginePlayerAdapter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scope: CoroutineScope,
    private val exclusiveUsbManager: ru.minevo.audioengine.usb.ExclusiveUsbManager,
) : PlaybackController {

    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Тихий зацикленный AudioTrack, который держится, пока звук идёт через USB-вывод
    // (см. syncUsbKeepAlive ниже).
    private var usbKeepAlive: AudioTrack? = null

    private val _state = MutableStateFlow(PlaybackState())
    private val _dspState = MutableStateFlow(DspState())

    private val engine = AudioEngine(
        context = context,
        scope = scope,
        cache = null,
        exclusiveUsbManager = exclusiveUsbManager,
        contentResolver = context.contentResolver,
    )

    private fun buildSignalPath(
        state: PlaybackState,
        info: AudioInfo,
        track: ru.minevo.core.model.Track,
        dec: LongArray,
        wire: WireVerification
    ): SignalPathState {
        val dspSt = _dspState.value
        val anyDspActive = isAnyDspActive()
        
        // 1. DSP Stage
        // Имена включённых модулей (только при globalEnabled) в фиксированном порядке.
        val activeDspModules = mutableListOf<String>()
        if (dspSt.globalEnabled) {
            if (dspSt.preampEnabled) activeDspModules.add("Preamp")
            if (dspSt.balanceEnabled) activeDspModules.add("Balance")
            if (dspSt.crossfeedEnabled) activeDspModules.add("Crossfeed")
            if (dspSt.eqEnabled) activeDspModules.add("EQ")
            if (dspSt.monoMakerEnabled) activeDspModules.add("MonoMaker")
            if (dspSt.limiterEnabled) activeDspModules.add("Limiter")
            if (dspSt.widenerEnabled) activeDspModules.add("Widener")
            if (dspSt.replayGainEnabled) activeDspModules.add("ReplayGain")
        }
        // DSP counts as enabled only if at least one module is on. The node's enabled flag still
        // follows globalEnabled alone, so it can be true while the type is "NONE".
        val isDspEnabled = dspSt.globalEnabled && activeDspModules.isNotEmpty()
        // Тип узла — модули через "+" ("EQ+MonoMaker"), либо "NONE".
        val dspTypeStr = if (isDspEnabled) activeDspModules.joinToString("+") else "NONE"
        // The preamp gain is reported whenever preampEnabled is set, even with globalEnabled off.
        val preampGain = if (dspSt.preampEnabled) dspSt.preampDb else 0f

        val dspNode = SigNode.Dsp(
            type = dspTypeStr,
            enabled = dspSt.globalEnabled,
            gainDb = preampGain,
            activeModules = activeDspModules,
        )

        // 2. Source Stage
        val isLossless = track.format in listOf(
            AudioFormat.FLAC, AudioFormat.ALAC, AudioFormat.WAV,
            AudioFormat.AIFF, AudioFormat.APE, AudioFormat.WAVPACK, AudioFormat.M4A
        )
        // Проверка DSD идёт первой, затем Hi-Res, затем lossless/lossy.
        val formatTier = when {
            // A DSD track is labelled DSD even when it is also Hi-Res.
            track.format == AudioFormat.DSD -> "DSD"
            info.isHiRes -> "Hi-Res"
            isLossless -> "Lossless"
            else -> "Lossy"
        }
        // Example: dsdRate 64 gives 2.8224, shown as "2.8 Mbps".
        val approxBitrate = if (track.format == AudioFormat.DSD) {
            // Оценка битрейта DSD по dsdRate (кратность 2.8224 МГц / 64), в Mbps.
            "%.1f Mbps".format(info.dsdRate * 2.8224e6 / 64.0 / 1e6)
        } else if (isLossless) {
            // Example: 44100 × 16 × 2 = 1,411,200 gives "1.4 Mbps", because the first digit after
            // the point is truncated and not rounded.
            val bps = info.sampleRate.toLong() * info.bitDepth * info.channels
            if (bps >= 1_000_000) "${bps / 1_000_000}.${(bps % 1_000_000) / 100_000} Mbps" else "${bps / 1_000} kbps"
        } else {
            "${(info.sampleRate * info.bitDepth * info.channels) / 1000} kbps"
        }

        val sourceNode = SigNode.Source(
            format = track.format.name,
            formatName = track.format.name,
            sampleRate = info.sampleRate,
            bitDepth = info.bitDepth,
            channels = info.channels,
            isFloat = info.isFloat,
            bitrate = approxBitrate,
            formatTier = formatTier,
        )

        // 3. Decoder Stage
        val bitDepthRaw = if (info.isFloat) "${info.bitDepth}f-bit float" else "${info.bitDepth}-bit"

        val decoderNode = SigNode.Decoder(
            name = "FFmpeg 7.x",
            outputFormat = "Oboe (AAudio)",
            bitDepthRaw = bitDepthRaw,
            hasDprk = track.format != AudioFormat.MP3,
            // Значения из массива dec с запасными вариантами, если он короче.
            fromISource = if (dec.size > 0) dec[0] else 0L,
            fromIndex = if (dec.size > 1) dec[1] else -1L,
            fromSeekSec = if (dec.size > 7) dec[7].toFloat() else 0f,
            decodedSampleRate = if (dec.size > 3) dec[3].toInt() else info.sampleRate,
            decodedChannels = if (dec.size > 4) dec[4].toInt() else info.channels,
            codecId = if (dec.size > 11) dec[11].toInt() else 0,
        )

        // 4. Sample Rate Converter (SRC) Stage
        // dec[3] — фактическая частота выходного потока; если её нет, берём info.outputSampleRate.
        val actualOutputStreamRate = if (dec.size > 3 && dec[3] > 0) {
            dec[3].toInt()
        } else {
            info.outputSampleRate
        }
        val isDsdSource = info.dsdRate > 0

        val isUsbDacOut = state.audioOutputType == ru.minevo.core.model.AudioOutputType.USB_DAC

        isDsdBitPerfectPath(info)
        val srcActive = isSrcActive(info, dec, isUsbDacOut)
        // Строка соотношения частот; считается только при активном SRC и в узел не попадает.
        @Suppress("UNUSED_VARIABLE")
        val srcRatioStr = if (!srcActive) "" else {
            val ratio = actualOutputStreamRate.toFloat() / info.sampleRate
            "${info.sampleRate / 1000}→${actualOutputStreamRate / 1000} kHz (%.1f×)".format(ratio)
        }

        // Описание режима SRC: BT-маршрут, фиксированная частота или авто.
        val isBtRouteForDesc = state.audioOutputType ==
            ru.minevo.core.model.AudioOutputType.BLUETOOTH_A2DP
        // Asking for an output rate equal to the source rate counts as "auto".
        val userWantedAuto = info.outputSampleRate == info.sampleRate
        // Bluetooth is checked first, so it is labelled fixed whether or not SRC is active.
        val srcModeDesc = if (isBtRouteForDesc) {
            "Fixed (BT routing)"
        } else if (srcActive && !userWantedAuto) {
            "Fixed"
        } else if (srcActive && userWantedAuto) {
            "Auto → ${actualOutputStreamRate / 1000} kHz (HAL)"
        } else {
            "Auto (bit-perfect)"
        }
        val inSr = info.sampleRate

        val srcNode = SigNode.SampleRateConverter(
            active = srcActive,
            mode = srcModeDesc,
            inputRate = inSr,
            outputRate = actualOutputStreamRate,
            engine = if (state.audioOutputType == AudioOutputType.USB_DAC)
                "bit-perfect (USB RAW)"
            else
                "System Mixer (AAudio)"
        )

        // 5. DSD (Direct Stream Digital) Stage
        val dsdNode = if (isDsdSource) {
            SigNode.Dsd(
                modulation = "DSD${info.dsdRate}",
                rate = info.dsdRate,
                converting = false
            )
        } else null

        // 6. Output Stage
        // dec[11] — код формата выхода, dec[9]/dec[10] — каналы и частота выходного потока.
        val outCodecId = if (dec.size > 11) dec[11].toInt() else 0
        // Unknown codes, including 0 when dec is too short, are shown as generic "PCM".
        val outCodecLabel = when (outCodecId) {
            1 -> "16-bit"
            3 -> "24-bit"
            4 -> "32-bit"
            2 -> "32-bit Float"
            else -> "PCM"
        }
        val outStreamSampleRate = when {
            dec.size > 10 && dec[10] > 0 -> dec[10].toInt()
            else -> info.outputSampleRate
        }
        val outStreamChannels = when {
            dec.size > 9 && dec[9] > 0 -> dec[9].toInt()
            else -> info.channels
        }
        // Размер буфера в кадрах: dec[12] (frames per burst), иначе частота / 200 (5 мс).
        val outAfpb = if (dec.size > 12) dec[12].toInt() else 0
        // Example: with no dec[12] at 48000 Hz the result is 240 frames, which gives 5.0 ms below.
        // dec[12] = 192 at 48000 Hz gives 4.0 ms.
        val outBuflet = when {
            outAfpb > 0 -> outAfpb
            else -> {
                val sr = if (dec.size > 3 && dec[3] > 0) dec[3].toInt() else outStreamSampleRate
                if (sr > 0) sr / 200 else 0
            }
        }
        // Теоретическая задержка = буфер / частота.
        val latencyMs = if (outBuflet > 0 && outStreamSampleRate > 0) {
            (outBuflet.toFloat() / outStreamSampleRate) * 1000f
        } else 0f

        // The same computed latency fills both the measured and the theoretical fields.
        val outputNode = SigNode.Output(
            deviceName = state.activeDeviceName?.takeIf { it.isNotBlank() } ?: "Built-in Speaker",
            deviceType = state.audioOutputType.name,
            engineUsed = if (state.audioOutputType == AudioOutputType.USB_DAC) "USB RAW (libusb)" else "AAudio (Oboe)",
            buflet = outBuflet,
            latencyMeasured = latencyMs,
            latencyTheoretical = latencyMs,
            sampleRate = outStreamSampleRate,
            channels = outStreamChannels,
            codec = outCodecLabel,
        )
        
        // 7. Quality Bit-Perfect Score & Label
        // Bit-perfect: нет активного DSP, нет SRC, не Bluetooth и вывод через USB-DAC.
        val isBtRouteForQ = state.audioOutputType ==
            ru.minevo.core.model.AudioOutputType.BLUETOOTH_A2DP
        val isPerfect = !anyDspActive && !srcActive && !isBtRouteForQ && state.audioOutputType == AudioOutputType.USB_DAC
        // The first matching branch wins. 100 requires USB_DAC output. After that, 95 means no DSP
        // and no SRC, 85 means DSP only, 60 means both, and 75 means SRC only.
        val qualityPercent = when {
            isPerfect -> 100
            !anyDspActive && !srcActive -> 95
            !srcActive -> 85
            anyDspActive && srcActive -> 60
            srcActive -> 75
            else -> 70
        }

        // dec[14] — пик в дБ × 100 (-9600 = нет данных), dec[15] — число клипов,
        // dec[16] — динамический диапазон в дБ × 100.
        val peakDbFixed100 = if (dec.size > 14) dec[14] else 0L
        val clipCount = if (dec.size > 15) dec[15] else 0L
        val drDbFixed100 = if (dec.size > 16) dec[16] else 0L
        // The -9600 marker is shown as 0 dB. Otherwise, for example, -312 becomes -3.12 dB.
        val realPeakDb: Float = if (peakDbFixed100 == -9600L) 0f
            else peakDbFixed100 / 100f
        val realHasClipping = clipCount > 0
        val realDrDb: Float = drDbFixed100 / 100f

        val qualityNode = SigNode.QualitySummary(
            score = qualityPercent,
            isBitPerfect = isPerfect,
            hasClipping = realHasClipping,
            peakDb = realPeakDb,
            dynamicRangeDb = realDrDb,
            latencyMs = latencyMs,
            isDspActive = anyDspActive,
            wireVerdict = wire.verdict,
            wireReason = wire.reason,
            wirePath = wire.path,
        )
        
        // 8. Track Info
        val trackInfoNode = SigNode.TrackInfo(
            title = track.title,
            artist = track.artist,
            album = track.album,
            durationMs = track.durationMs
        )

        return SignalPathState(
            dsp = dspNode,
            source = sourceNode,
            decoder = decoderNode,
            src = srcNode,
            dsd = dsdNode,
            output = outputNode,
            quality = qualityNode,
            trackInfo = trackInfoNode
        )
    }

    // ── USB keep-alive: synthetic AudioTrack на системном route ───────────────

    /**
     * Включает keep-alive [usbKeepAlive], пока идёт воспроизведение через USB-вывод
     * без кастинга, и выключает его в остальных случаях.
     */
    private fun syncUsbKeepAlive() {
        // Only the off-to-on and on-to-off transitions act, so repeated calls with unchanged state
        // do nothing.
        val need = _state.value.isPlaying &&
            engine.isUsbOutputActive() &&
            !_state.value.isCasting
        val active = usbKeepAlive != null
        if (need && !active) startUsbKeepAlive()
        else if (!need && active) stopUsbKeepAlive()
    }

    private fun startUsbKeepAlive() {
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // 48k/16bit/Mono, 1 с: синус 440 Гц, амплитуда 65 из 32767 (около -54 dBFS).
            val sr = 48_000
            val fmt = android.media.AudioFormat.Builder()
                .setSampleRate(sr)
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                .build()
            val track = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(fmt)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(sr * 2)
                .build()
            val amp = 65
            val data = ByteArray(sr * 2)
            // 440 Hz over 48000 frames is exactly 440 whole cycles, so the loop end meets the loop
            // start with no click. Each sample is stored little-endian, low byte first, and
            // negative values keep their two's-complement bytes through the 0xFF masks.
            for (i in 0 until sr) {
                val s = (amp * kotlin.math.sin(2 * Math.PI * 440.0 * i / sr)).toInt()
                data[i * 2] = (s and 0xFF).toByte()
                data[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            }
            // In MODE_STATIC the whole buffer has to be loaded before play(). On a short write the
            // track is released and the field stays null, so the next syncUsbKeepAlive call tries
            // again.
            val wrote = track.write(data, 0, data.size)
            if (wrote != data.size) {
                track.release()
                return@runCatching
            }
            track.setVolume(1.0f)
            // Loop points are in frames: frames 0 to 48000 (one second) repeat endlessly because
            // the count is -1.
            track.setLoopPoints(0, sr, -1)
            track.play()
            // The field is set only after play() returns. Any exception thrown before this leaves
            // usbKeepAlive null and is only logged.
            usbKeepAlive = track
            Log.i("EnginePlayer", "USB keep-alive track started (48kHz sine -54dBFS)")
        }.onFailure { Log.w("EnginePlayer", "USB keep-alive track failed: ${it.message}") }
    }

    private fun stopUsbKeepAlive() {
        val track = usbKeepAlive ?: return
        // The field is cleared before stop/release, so a throwing stop() never leaves a stale
        // reference. The two calls use separate runCatching blocks so release() still runs if
        // stop() throws.
        usbKeepAlive = null
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    // ── stream-volume cap ──

    /** Громкость STREAM_MUSIC до ограничения; null — ничего не сохранено. */
    @Volatile
    private var savedSystemVolumeForUsb: Int? = null

    /**
     * На системном маршруте один раз запоминает текущую громкость STREAM_MUSIC и
     * ограничивает её 40% от максимума; вне системного маршрута восстанавливает
     * сохранённое значение.
     */
    private fun applySafeStartVolume(systemRoute: Boolean) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // With no usable maximum nothing is saved or restored.
        if (max <= 0) return
        if (systemRoute) {
            // Уже сохранено — не перезаписываем урезанным значением.
            if (savedSystemVolumeForUsb != null) return
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            savedSystemVolumeForUsb = cur
            // 40% от максимума, но не меньше 1 и не больше max.
            val target = (max * 0.4f).toInt().coerceIn(1, max)
            if (cur > target) {
                Log.i("EnginePlayer", "safe-start on system route: capping stream volume $cur -> $target")
                // Flags 0 means the change is applied without showing the volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            }
        } else {
            // The saved value is cleared before it is written back, so a second call off the
            // system route does nothing. Volume changes made while capped are overwritten by the
            // saved level.
            val saved = savedSystemVolumeForUsb ?: return
            savedSystemVolumeForUsb = null
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0)
        }
    }
}
