package ru.minevo.core.model

/**
 * Only dsd and track may be null. SignalPathState() is the path with nothing playing: empty nodes
 * and a not-applicable verdict.
 */
data class SignalPathState(
    val dsp: SigNode.Dsp = SigNode.Dsp("", false),
    val source: SigNode.Source = SigNode.Source("", "", "", 0, 0, 0, false),
    val decoder: SigNode.Decoder = SigNode.Decoder("", "", "", false),
    val src: SigNode.SampleRateConverter = SigNode.SampleRateConverter(false, "", 0, 0, ""),
    val dsd: SigNode.Dsd? = null,
    val output: SigNode.Output = SigNode.Output("", "", ""),
    val quality: SigNode.QualitySummary = SigNode.QualitySummary(
        0, false, false, 0f, latencyMs = 0f, dspActive = false, verdict = WireVerdict.NOT_APPLICABLE,
    ),
    val track: SigNode.TrackInfo? = null,
)
