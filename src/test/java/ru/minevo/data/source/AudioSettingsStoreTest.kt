/*
 * Writes audio settings through the application's AudioSettingsStore and reads each one back with
 * first() on its flow. The value is read right after the awaited write. The settings covered are
 * the gapless mode, a map of Dsd32Override keyed by device strings, clearing one key, and the
 * Bluetooth sample-rate strategy. Because the store is shared by the process, values written here
 * outlive each test.
 */
package ru.minevo.data.source

import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.Dsd32Override
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.ui.theme.AudioSettingsEntryPoint

@RunWith(RobolectricTestRunner::class)
class AudioSettingsStoreTest {

    // The app's own store: MinevoApp reads it at start, and a second store on the same file is refused.
    private val store = EntryPointAccessors.fromApplication(
        RuntimeEnvironment.getApplication(),
        AudioSettingsEntryPoint::class.java,
    ).audioSettings() as AudioSettingsStore

    @Test
    fun settingAndDsd32OverridesComeBackThroughTheirFlows() = runBlocking {
        store.setGaplessTransitionMode(GaplessTransitionMode.SHORT_GAP)
        assertEquals(GaplessTransitionMode.SHORT_GAP, store.gaplessTransitionMode.first())

        // A non-default override, so the map can be told apart from one holding defaults.
        val beLsb = Dsd32Override(dsd32 = false, packing = Dsd32Override.Packing.BE_LSB_FIRST)
        store.saveDsd32Override("4660:22136:DAC X", beLsb)
        // An entry equal to the default Dsd32Override() is still expected to be stored and
        // returned.
        store.saveDsd32Override("1234:1:Other", Dsd32Override())
        assertEquals(
            mapOf("4660:22136:DAC X" to beLsb, "1234:1:Other" to Dsd32Override()),
            store.dsd32Overrides.first(),
        )

        // Clearing one key leaves the other entry unchanged.
        store.clearDsd32Override("4660:22136:DAC X")
        assertEquals(mapOf("1234:1:Other" to Dsd32Override()), store.dsd32Overrides.first())
    }

    @Test
    fun bluetoothRateStrategyIsReadBackAsWritten() = runBlocking {
        // A value read back as written.
        store.setBluetoothSampleRateStrategy(BluetoothSampleRateStrategy.FORCE_48000_HZ)
        assertEquals(BluetoothSampleRateStrategy.FORCE_48000_HZ, store.bluetoothSampleRateStrategy.first())
    }
}
