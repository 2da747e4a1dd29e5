/*
 * Defines the shared candidate flag and packing-mode constants, plus the contract each device
 * controller implements: detect the device, then supply its DSD spec.
 */
package ru.minevo.playback.dap

// DsdCandidate.flags
internal const val FLAG_DIRECT = 1

// DsdWireSpec packing modes
internal const val PACK_NONE = 0

internal const val PACK_WORD_REVERSE = 1

internal const val PACK_PAIR16 = 2

interface DapDacController {
    fun matches(): Boolean
    fun dsdWireSpec(): DsdWireSpec?
}
