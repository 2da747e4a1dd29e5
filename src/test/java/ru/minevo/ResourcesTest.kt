/*
 * Checks under Robolectric that two format strings render in English and Russian. Each locale gets
 * its own Context built from the application's configuration, and a Float or an Int is formatted
 * through getString on it.
 */
package ru.minevo

import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.minevo.ui.R
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Copies the application's configuration before setting the locale, so the application's own
     * resources are left unchanged. createConfigurationContext gives a separate Context whose
     * getString resolves against that language.
     */
    private fun localized(language: String): Context {
        val app = RuntimeEnvironment.getApplication()
        val config = Configuration(app.resources.configuration).apply { setLocale(Locale(language)) }
        return app.createConfigurationContext(config)
    }

    @Test
    fun floatAndIntFormatStringsFormatInEnglishAndRussian() {
        val english = localized("en")
        val russian = localized("ru")

        // MixerScreen passes a Float cutoff, SleepTimerSheet an Int count of minutes.
        assertEquals("700 Hz", english.getString(R.string.mixer_hz_format, 700f))
        // The same resource id and argument resolve to the Russian text once the context's locale
        // is "ru".
        assertEquals("700 Гц", russian.getString(R.string.mixer_hz_format, 700f))
        assertEquals("15 min", english.getString(R.string.sleep_timer_minutes_format, 15))
        assertEquals("15 мин", russian.getString(R.string.sleep_timer_minutes_format, 15))
    }
}
