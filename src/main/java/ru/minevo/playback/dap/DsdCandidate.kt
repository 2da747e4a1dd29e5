/*
 * Describes one DSD output setting to try; flags is either 0 or FLAG_DIRECT.
 */
package ru.minevo.playback.dap

data class DsdCandidate(
    val format: Int,
    val rateDiv: Int,
    val sub: Int,
    val flags: Int,
    val fcMs: Int,
)
