/*
 * Checks that the equalizer model switches between graphic and parametric bands, that a parametric
 * gain turns the EQ on, and that the player and the settings store end up with the same DSP state.
 * The test first seeds the store with a marker preamp and waits for the player to take it up. It
 * then opens MainActivity and drives EqualizerViewModel from there.
 */
package ru.minevo.ui.equalizer

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.core.model.DspState
import ru.minevo.core.model.EqMode
import ru.minevo.core.model.defaultGraphicBands
import ru.minevo.core.model.defaultParametricBands
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.theme.AudioSettingsEntryPoint

@RunWith(RobolectricTestRunner::class)
class EqualizerJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The audio settings store, taken from the application's component.
     */
    private val settings = EntryPointAccessors.fromApplication(app, AudioSettingsEntryPoint::class.java).audioSettings()

    @Test
    fun aParametricBandGainTurnsTheEqOnAndTheGraphicBandsWaitForTheirMode() {
        // A marker in the saved state tells when the player has restored it.
        runBlocking { settings.saveDspState(DspState(preampDb = -1f, bitPerfect = false)) }
        val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
            .playbackController() as EnginePlayerAdapter
        idleUntil { player.dspState.value.preampDb == -1f }
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val eq = ViewModelProvider(activity)[EqualizerViewModel::class.java]
        // The model starts locked; the mode and gain changes below wait until it is not.
        idleUntil { !eq.state.value.locked }
        assertEquals(defaultGraphicBands(), eq.state.value.bands)

        eq.setMode(EqMode.PARAMETRIC)
        // Sets band 2 of the parametric set; only that band's gain changes, to 4.5 dB.
        eq.setBandGain(2, 4.5f)
        var s = eq.state.value
        assertEquals(EqMode.PARAMETRIC, s.mode)
        assertEquals(defaultParametricBands().size, s.bands.size)
        assertEquals(defaultParametricBands()[2].copy(gainDb = 4.5f), s.bands[2])
        assertTrue(s.eqEnabled)
        assertTrue(player.dspState.value.globalEnabled)

        eq.setMode(EqMode.GRAPHIC)
        s = eq.state.value
        // Back in graphic mode the shown bands are the graphic defaults, while the parametric gain
        // stays in the saved state read below.
        assertEquals(defaultGraphicBands(), s.bands)
        assertFalse(s.locked)
        // Saving is asynchronous, so this waits until the store and the player hold the same
        // state.
        idleUntil { runBlocking { settings.dspState.first() } == player.dspState.value }
        val saved = runBlocking { settings.dspState.first() }
        assertEquals(EqMode.GRAPHIC, saved.eqMode)
        assertEquals(4.5f, saved.parametricBands[2].gainDb)
        player.destroy()
    }

    /** Runs the main looper, its clock kept up with the real one, until [done]. */
    private fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        // Unlike the other wait helpers, this one gives up silently at the timeout; the assertions
        // that follow then report the failure.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
