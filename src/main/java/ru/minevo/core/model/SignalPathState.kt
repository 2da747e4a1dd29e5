package ru.minevo.core.model

/**
 * Only dsd and track may be null; every other node is required.
 */
data class SignalPathState(
    val dsp: SigNode.Dsp,
    val source: SigNode.Source,
    val decoder: SigNode.Decoder,
    val src: SigNode.SampleRateConverter,
    val dsd: SigNode.Dsd?,
    val output: SigNode.Output,
    val quality: SigNode.QualitySummary,
    val track: SigNode.TrackInfo?,
)
