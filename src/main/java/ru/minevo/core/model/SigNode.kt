/*
 * Describes audio playback state as a closed set of immutable value types: source format, decoder,
 * DSD mode, sample rate conversion, DSP, output device, track metadata and a quality summary.
 * Because the hierarchy is sealed, a when over a SigNode can be exhaustive without an else branch.
 * The data classes supply value equality and copy().
 */
package ru.minevo.core.model

/**
 * Sealed subclasses must stay in this package and module, and adding one makes existing exhaustive
 * when expressions stop compiling until they handle it.
 */
sealed class SigNode {
    /**
     * All numeric fields default to zero and the encoding label to empty, so an Output needs only
     * device, deviceType and streamBackend.
     */
    data class Output(
        val device: String,
        val deviceType: String,
        val streamBackend: String,
        val bufferFrames: Int = 0,
        val bufferMs: Float = 0f,
        val latencyMs: Float = 0f,
        val outputRate: Int = 0,
        val outputChannels: Int = 0,
        val pcmEncodingLabel: String = ""
    ) : SigNode()

    data class Dsp(
        val label: String,
        val isActive: Boolean,
        val gainDb: Float = 0f,
        val activeModules: List<String> = emptyList()
    ) : SigNode()

    /**
     * fileSize is the only nullable field in the hierarchy; a missing bitrate uses an empty string
     * instead.
     */
    data class Source(
        val formatLabel: String,
        val tierLabel: String,
        val codec: String,
        val sampleRate: Int,
        val bitDepth: Int,
        val channels: Int,
        val isFloat: Boolean,
        val bitrateEstimate: String = "",
        val fileSize: String? = null
    ) : SigNode()

    /**
     * verdict, reason and wirePath default to PENDING, NONE and OTHER, so callers can supply only
     * the measured values.
     */
    data class QualitySummary(
        val score: Int,
        val isBitPerfect: Boolean,
        val hasClipping: Boolean,
        val peakLevelDb: Float,
        val dynamicRangeDb: Float = 0f,
        val latencyMs: Float,
        val dspActive: Boolean,
        val verdict: WireVerdict = WireVerdict.PENDING,
        val reason: WireReason = WireReason.NONE,
        val wirePath: WirePath = WirePath.OTHER
    ) : SigNode()

    /**
     * totalFrames defaults to -1, unlike the other counters here, which start at zero.
     */
    data class Decoder(
        val backend: String,
        val engine: String,
        val precision: String,
        val isGapless: Boolean,
        val decodedFrames: Long = 0L,
        val totalFrames: Long = -1L,
        val actualFps: Float = 0f,
        val streamRate: Int = 0,
        val streamChannels: Int = 0,
        val pcmEncoding: Int = 0
    ) : SigNode()

    data class Dsd(
        val mode: String,
        val rate: Int = 0,
        val isPassthrough: Boolean = false
    ) : SigNode()

    data class SampleRateConverter(
        val isActive: Boolean,
        val mode: String,
        val sourceRate: Int,
        val targetRate: Int,
        val mixer: String
    ) : SigNode()

    data class TrackInfo(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long
    ) : SigNode()
}
