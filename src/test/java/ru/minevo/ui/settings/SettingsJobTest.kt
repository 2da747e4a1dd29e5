package ru.minevo.ui.settings

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.ui.AppLocale
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.theme.AudioSettingsEntryPoint

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = EntryPointAccessors.fromApplication(app, AudioSettingsEntryPoint::class.java).audioSettings()
    private val locale = Locale.getDefault()
    private val player by lazy {
        EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java).playbackController() as EnginePlayerAdapter
    }
    private val vm by lazy {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ViewModelProvider(activity)[SettingsViewModel::class.java]
    }

    @After
    fun tearDown() {
        player.destroy()
        // The language switch sets the JVM's default locale, which outlives this test's app.
        AppLocale.init("en")
        Locale.setDefault(locale)
    }

    @Test
    fun bitPerfectForcesTheSourceRateAndTurnsThePlayersDspOff() {
        // The player restores a pipeline that was on, marked so its restore can be waited for.
        runBlocking { settings.saveDspState(DspState(globalEnabled = true, preampDb = -2f, bitPerfect = false)) }
        idleUntil { player.dspState.value.preampDb == -2f }
        assertTrue(player.dspState.value.globalEnabled)
        idleUntil { !vm.state.value.bitPerfectEnabled }
        vm.setSampleRateMode("fixed")
        idleUntil { vm.state.value.sampleRateMode == "fixed" }

        vm.setBitPerfectEnabled(true)
        vm.setGaplessTransitionMode(GaplessTransitionMode.SHORT_GAP)
        idleUntil {
            player.dspState.value.bitPerfect && vm.state.value.sampleRateMode == "auto" &&
                vm.state.value.gaplessTransitionMode == GaplessTransitionMode.SHORT_GAP
        }

        assertTrue(vm.state.value.bitPerfectEnabled)
        assertEquals("auto", vm.state.value.sampleRateMode)
        assertEquals("auto", runBlocking { settings.sampleRateMode.first() })
        assertEquals(GaplessTransitionMode.SHORT_GAP, runBlocking { settings.gaplessTransitionMode.first() })
        assertFalse(player.dspState.value.globalEnabled)
    }

    @Test
    fun eachLanguageIsKeptWhereTheAppReadsItAtStartAndGivesItsOwnTexts() {
        val prefs = app.getSharedPreferences("app_locale", Context.MODE_PRIVATE)
        val labels = listOf("en", "ru", "zh", "es", "hi").map { code ->
            vm.setLanguageCode(code)
            idleUntil { vm.state.value.restartRequired }

            assertEquals(code, vm.state.value.languageCode)
            assertEquals(code, prefs.getString("language_code", null))
            assertEquals(code, runBlocking { settings.languageCode.first() })
            assertEquals(code, app.resources.configuration.locales[0].language)
            vm.onRestartHandled()
            assertFalse(vm.state.value.restartRequired)
            // The bottom bar's Settings label, read through the app's own localized resources.
            app.resources.getString(R.string.nav_settings)
        }
        assertEquals(labels.toString(), labels.size, labels.toSet().size)
    }

    /** Runs the main looper, its clock kept up with the real one, until [done]. */
    private fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
