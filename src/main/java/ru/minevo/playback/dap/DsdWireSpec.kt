/*
 * Bundles a device's ordered DSD candidates, packing modes and parameter strings; the optional
 * packing fields default to PACK_NONE.
 */
package ru.minevo.playback.dap

data class DsdWireSpec(
    val candidates: List<DsdCandidate>,
    val packing: Int,
    val packingAtRate: Int = PACK_NONE,
    val packingAlt: Int = PACK_NONE,
    val dsdParams: String,
    val resetParams: String,
    val sysfsNode: String = "",
)
