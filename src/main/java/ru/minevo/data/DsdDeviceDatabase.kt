package ru.minevo.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-device DSD / USB-DAC quirk database.
 *
 * Loaded at runtime from the `assets/dsd_devices.json` data file: a two-level schema with a
 * `"devices"` array (protocol/rate and playback-transport quirks, keyed by `vid` × `pid`) and an
 * optional `"vendors"` array (a vendor-wide fact, keyed by `vid` alone).
 *
 * Transport flags missing from a device's `"transport"` object default to true; `packing` values
 * outside 0..3 fall back to 0.
 *
 * If the asset is missing or malformed the database is EMPTY and every lookup returns null.
 */
@Singleton
class DsdDeviceDatabase @Inject constructor(
    @ApplicationContext context: Context,
) {
    /** One device's resolved quirks (protocol/rate + playback-transport knobs). */
    data class Entry(
        val dsd32: Boolean,
        val packing: Int,
        val maxDsd: Int,
        val fuDsdUnsafe: Boolean,
        val transportReclaimOnSwitch: Boolean,
        val transportDrainDsdExit: Boolean,
        val transportFuMaskNewWire: Boolean,
        val transportFuProbeOnOpen: Boolean,
        val transportDsdSeamMasking: Boolean,
        val source: String,
        val confidence: String,
    )

    /** A vendor-wide fact ([vendors] array). JSON key "dsdRaw" → the `dsdRaw` field. */
    data class VendorEntry(
        val dsdRaw: Boolean,
        val source: String,
        val confidence: String,
    )

    private val devices: Map<String, Entry>
    private val vendors: Map<String, VendorEntry>

    init {
        val (d, v) = load(context)
        devices = d
        vendors = v
    }

    /** The curated quirk entry for this exact device, or null if absent. */
    fun lookup(vendorId: Int, productId: Int): Entry? = devices[key(vendorId, productId)]

    /** The vendor-wide fact for this vendor, or null if the vendor isn't listed. */
    fun lookupVendor(vendorId: Int): VendorEntry? =
        vendors["%04x".format(vendorId)]

    /**
     * Keys are lowercase, zero-padded hex so the loaded rows and lookups agree however the JSON
     * spells an id. For example, vendorId 0x20B1 with productId 2 gives "20b1:0002".
     */
    private fun key(vendorId: Int, productId: Int): String =
        "%04x:%04x".format(vendorId, productId)

    private fun load(context: Context): Pair<Map<String, Entry>, Map<String, VendorEntry>> =
        runCatching {
            val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            loadDevices(root) to loadVendors(root)
        }.getOrDefault(emptyMap<String, Entry>() to emptyMap<String, VendorEntry>())

    private fun loadDevices(root: JSONObject): Map<String, Entry> {
        val arr = root.optJSONArray("devices") ?: return emptyMap()
        val out = HashMap<String, Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val vid = o.optString("vid").removePrefix("0x").trim()
            val pid = o.optString("pid").removePrefix("0x").trim()
            // Allowing at most four hex digits keeps each id within 16 bits. Only a lowercase "0x"
            // is stripped, so "0X20B1" stays six characters and the row is skipped. A numeric vid
            // comes back from optString as decimal text and is then parsed as hex.
            if (vid.isEmpty() || vid.length > 4 || pid.isEmpty() || pid.length > 4) continue
            val tr = o.optJSONObject("transport")
            // A non-hex id throws here, and runCatching in load turns that into an empty database.
            // A later row with the same key replaces an earlier one.
            out[key(vid.toInt(16), pid.toInt(16))] = Entry(
                dsd32 = o.optBoolean("dsd32", false),
                packing = o.optInt("packing", 0).takeIf { it in 0..3 } ?: 0,
                maxDsd = o.optInt("maxDsd", 0),
                fuDsdUnsafe = o.optBoolean("fuDsdUnsafe", false),
                transportReclaimOnSwitch = tr?.optBoolean("reclaimOnSwitch", true) ?: true,
                transportDrainDsdExit = tr?.optBoolean("drainDsdExit", true) ?: true,
                transportFuMaskNewWire = tr?.optBoolean("fuMaskNewWire", true) ?: true,
                transportFuProbeOnOpen = tr?.optBoolean("fuProbeOnOpen", true) ?: true,
                transportDsdSeamMasking = tr?.optBoolean("dsdSeamMasking", true) ?: true,
                source = o.optString("source", "unspecified"),
                confidence = o.optString("confidence", "unspecified"),
            )
        }
        return out
    }

    private fun loadVendors(root: JSONObject): Map<String, VendorEntry> {
        val arr = root.optJSONArray("vendors") ?: return emptyMap()
        val out = HashMap<String, VendorEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val vid = o.optString("vid").removePrefix("0x").trim()
            if (vid.isEmpty() || vid.length > 4) continue
            // This uses the same key format as lookupVendor. Duplicates and non-hex ids behave as
            // in loadDevices.
            out["%04x".format(vid.toInt(16))] = VendorEntry(
                dsdRaw = o.optBoolean("dsdRaw", false),
                source = o.optString("source", "unspecified"),
                confidence = o.optString("confidence", "unspecified"),
            )
        }
        return out
    }

    private companion object {
        const val ASSET = "dsd_devices.json"
    }
}
