/*
 * Lists the Bluetooth sample-rate choices, each pairing a stored key, a Russian display label and
 * a rate in hertz.
 */
package ru.minevo.core.model

enum class BluetoothSampleRateStrategy(
    val storageKey: String,
    val label: String,
    val rateHz: Int
) {
    AUTO_MATCH_DEVICE_MAX("auto_match", "Авто-максимум", 0),
    FORCE_44100_HZ("force_44100", "44.1 кГц", 44_100),
    FORCE_48000_HZ("force_48000", "48 кГц", 48_000),
    FORCE_96000_HZ("force_96000", "96 кГц", 96_000);

    companion object {
        fun fromStorageKey(key: String?): BluetoothSampleRateStrategy {
            // A null or unmatched key falls back to AUTO_MATCH_DEVICE_MAX, whose rateHz is 0
            // rather than a real frequency.
            return entries.firstOrNull { it.storageKey == key } ?: AUTO_MATCH_DEVICE_MAX
        }
    }
}
