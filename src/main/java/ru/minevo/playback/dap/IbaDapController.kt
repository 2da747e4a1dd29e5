/*
 * Detects the device from build strings or an FPGA sysfs node, caches the result like the other
 * controller, and returns a DSD spec that points at that node.
 */
package ru.minevo.playback.dap

import android.os.Build
import java.io.File

object IbaDapController : DapDacController {
    private const val DSD_FORMAT = 13

    // FPGA audio sysfs node
    private const val FPGA_NODE = "/sys/class/fpga/fpga0/fpga_audio"

    @Volatile private var cachedMatch: Boolean? = null

    override fun matches(): Boolean {
        cachedMatch?.let { return it }
        val info = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.PRODUCT)
            .joinToString(" ").lowercase()
        // FPGA_NODE is used twice: its existence here counts as a match, and the spec returns it
        // as sysfsNode.
        val match = info.contains("ibasso") || File(FPGA_NODE).exists()
        cachedMatch = match
        return match
    }

    /**
     * Every candidate has fcMs 0, and the packing fields all resolve to PACK_NONE. dsdParams is
     * two lines with a %d in the second, and resetParams is its first line alone.
     */
    override fun dsdWireSpec(): DsdWireSpec = DsdWireSpec(
        candidates = listOf(
            DsdCandidate(DSD_FORMAT, rateDiv = 32, sub = 4, flags = 0, fcMs = 0),
            DsdCandidate(436207618, rateDiv = 32, sub = 4, flags = FLAG_DIRECT, fcMs = 0),
            DsdCandidate(436207616, rateDiv = 1, sub = 1, flags = FLAG_DIRECT, fcMs = 0),
        ),
        packing = PACK_NONE,
        dsdParams = "2 44100 2\n50 %d 2",
        resetParams = "2 44100 2",
        sysfsNode = FPGA_NODE,
    )
}
