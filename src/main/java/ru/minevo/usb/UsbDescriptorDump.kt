package ru.minevo.usb

/**
 * The raw descriptors of a USB DAC: [blob] as read over EP0 ("ep0-control") or, when that failed,
 * Android's own copy ("android-raw (…)"); [activeConfig] is bConfigurationValue, 0 when unknown.
 */
class UsbDescriptorDump(
    val blob: ByteArray,
    val source: String,
    val activeConfig: Int,
) {
    /** Only an EP0 read holds every configuration; Android's copy may lack some. */
    val isFull: Boolean get() = source == "ep0-control"
}
