/*
 * Records the Bluetooth sample-rate strategy under its preferences key, replacing any earlier
 * value.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.BluetoothSampleRateStrategy

/** Persist the sample-rate strategy for Bluetooth output. */
internal fun MutablePreferences.setBluetoothSampleRateStrategy(
    strategy: BluetoothSampleRateStrategy,
) {
    // Only the strategy's storageKey is written, not the strategy object itself.
    this[AudioSettingsStore.KEY_BT_SAMPLE_RATE_STRATEGY] = strategy.storageKey
}
