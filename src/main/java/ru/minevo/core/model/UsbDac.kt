/*
 * Models a USB DAC and derives its display label, falling back to hex IDs when the name is blank.
 */
package ru.minevo.core.model

data class UsbDac(
    val id: String,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val hasAudioInterface: Boolean,
) {
    /**
     * For a blank name, vendorId 4660 and productId 10 give "USB DAC 1234:000A".
     */
    val displayName: String
        get() = if (name.isNotBlank()) name else "USB DAC %04X:%04X".format(vendorId, productId)
}
