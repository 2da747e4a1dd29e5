/*
 * Checks the mixer against the app-wide player and settings store, both reached through Hilt entry
 * points. Each test saves a DspState first, so the player loads it when it is built, then waits
 * until it has. Each then opens the main activity for a MixerViewModel, changes controls and
 * checks the view model, the player's DSP state, the engine's parameters and the stored state.
 * idleUntil runs the main looper in 20 ms steps with real sleeps between them, so looper tasks and
 * work on other threads both advance.
 */
package ru.minevo.ui.mixer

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
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.EngineDsp
import ru.minevo.core.model.DspState
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.theme.AudioSettingsEntryPoint

@RunWith(RobolectricTestRunner::class)
class MixerJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up once per test instance; the same store the player loads from and saves to.
     */
    private val settings = EntryPointAccessors.fromApplication(app, AudioSettingsEntryPoint::class.java).audioSettings()

    @Test
    fun theMixerTurnsTheDspOnAndItsPreampIsKeptWhileBalanceShows() {
        // A state saved by an earlier run comes back when the player is built.
        runBlocking { settings.saveDspState(DspState(preampDb = -3f, bitPerfect = false)) }
        val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
            .playbackController() as EnginePlayerAdapter
        idleUntil { player.dspState.value.preampDb == -3f }
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mixer = ViewModelProvider(activity)[MixerViewModel::class.java]
        // The mixer mirrors the player's loaded preamp, while the global switch stays off as the
        // saved state left it.
        idleUntil { mixer.state.value.preampDb == -3f }
        assertFalse(mixer.state.value.globalEnabled)

        mixer.setGlobalEnabled(true)
        // Checked without idling: the switch reaches the player's state at once.
        assertTrue(player.dspState.value.globalEnabled)
        mixer.setPreampEnabled(true)
        mixer.setPreampDb(-6f)
        mixer.setBalanceEnabled(true)
        mixer.setLeftBalance(0.5f)
        // Only the last change is awaited; the earlier ones are checked on the same snapshot.
        idleUntil { mixer.state.value.leftBalance == 0.5f }

        val s = mixer.state.value
        assertTrue(s.globalEnabled && s.preampEnabled && s.balanceEnabled)
        assertEquals(-6f, s.preampDb)
        // Turning left down to 0.5 leaves right at full, 1.
        assertEquals(1f, s.rightBalance)
        val dsp = player.dspState.value
        assertTrue(dsp.globalEnabled && dsp.preampEnabled && dsp.balanceEnabled)
        assertEquals(-6f, dsp.preampDb)
        // The store gets the state once the sliders rest.
        idleUntil { runBlocking { settings.dspState.first() } == player.dspState.value }
        // idleUntil returns quietly on timeout, so the equality is asserted again.
        assertEquals(player.dspState.value, runBlocking { settings.dspState.first() })
        player.destroy()
    }

    @Test
    fun restoredSwitchesReachTheEngineAndASwitchAloneIsSaved() {
        runBlocking {
            // Six switches saved on, matching the six engine parameters read below.
            settings.saveDspState(DspState(bitPerfect = false, crossfeedEnabled = true, widenerEnabled = true,
                monoMakerEnabled = true, balanceEnabled = true, limiterEnabled = true, replayGainEnabled = true))
        }
        val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
            .playbackController() as EnginePlayerAdapter
        val switches = listOf(AudioEngine.DSP_CROSSFEED_ENABLED, AudioEngine.DSP_WIDENER_ENABLED, AudioEngine.DSP_MONOMAKER_ENABLED,
            AudioEngine.DSP_BALANCE_ENABLED, AudioEngine.DSP_LIMITER_ENABLED, AudioEngine.DSP_REPLAYGAIN_ENABLED)
        // Reads each switch straight from the engine, where 1f means on.
        val engineSwitches = { switches.map { EngineDsp.param(player.engine, it) } }
        idleUntil { engineSwitches() == List(6) { 1f } }
        assertEquals(List(6) { 1f }, engineSwitches())

        ShadowChoreographer.setPaused(true)
        val mixer = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[MixerViewModel::class.java]
        mixer.setCrossfeedEnabled(false)
        // Changing one switch alone is enough to be saved.
        idleUntil { !runBlocking { settings.dspState.first() }.crossfeedEnabled }
        assertFalse(runBlocking { settings.dspState.first() }.crossfeedEnabled)
        // The level slider at zero sends the quietest crossfeed, not a loud one.
        mixer.setCrossfeedLevel(0f)
        // Checked right away, to within 0.01 dB.
        assertEquals(-60f, EngineDsp.param(player.engine, AudioEngine.DSP_CROSSFEED_LEVEL_DB), 0.01f)
        player.destroy()
    }

    /** Runs the main looper, its clock kept up with the real one, until [done]. */
    private fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        // The deadline uses the wall clock, not the looper's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor advances the looper clock 20 ms and runs what falls due; the sleep lets real
            // time pass for work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
