/*
 * Detects the device from build strings or vendor audio library files, caches the answer after the
 * first check, and returns a fixed DSD spec.
 */
package ru.minevo.playback.dap

import android.os.Build
import java.io.File

object FiiODapController : DapDacController {
    // Format value written to the DSD audio parameters.
    private const val DSD_FORMAT = 436207618
    /**
     * A single existing file is enough for a match, even when no build string has the marker text.
     */
    private val markerPaths = listOf(
        "/vendor/lib64/libfiioaudio.so",
        "/vendor/lib/libfiioaudio.so",
        "/system/lib64/libfiioaudio.so",
        "/system/lib/libfiioaudio.so",
    )

    @Volatile private var cachedMatch: Boolean? = null

    override fun matches(): Boolean {
        cachedMatch?.let { return it }
        val info = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.PRODUCT)
            .joinToString(" ").lowercase()
        // Lowercasing makes the text check case-insensitive. The || short-circuits, so the files
        // are probed only when the text check fails.
        val match = info.contains("fiio") || markerPaths.any { File(it).exists() }
        cachedMatch = match
        return match
    }

    /**
     * Builds a new spec on each call. 436207618 and 436207617 each appear with flags 0 and then
     * FLAG_DIRECT, while 436207616 appears only with FLAG_DIRECT. dsdParams inlines DSD_FORMAT but
     * leaves sampling_rate as a %d placeholder.
     */
    override fun dsdWireSpec(): DsdWireSpec = DsdWireSpec(
        candidates = listOf(
            DsdCandidate(DSD_FORMAT, rateDiv = 32, sub = 4, flags = 0, fcMs = 400),
            DsdCandidate(DSD_FORMAT, rateDiv = 32, sub = 4, flags = FLAG_DIRECT, fcMs = 400),
            DsdCandidate(436207616, rateDiv = 1, sub = 1, flags = FLAG_DIRECT, fcMs = 0),
            DsdCandidate(436207617, rateDiv = 16, sub = 2, flags = 0, fcMs = 400),
            DsdCandidate(436207617, rateDiv = 16, sub = 2, flags = FLAG_DIRECT, fcMs = 400),
        ),
        packing = PACK_PAIR16,
        packingAlt = PACK_PAIR16,
        dsdParams = "sampling_rate=%d\nformat=$DSD_FORMAT",
        resetParams = "format=1\nsampling_rate=48000",
    )
}
