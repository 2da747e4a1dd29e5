package ru.minevo.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.ui.click
import ru.minevo.ui.labels
import ru.minevo.ui.topNodes
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class AboutJobTest {

    @Test
    fun theLicencesListShowsTheLibrariesAndOpensALicencesFullText() {
        // Frames follow the looper clock, so the player's endless animations can't keep an idle busy.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        click("Settings")
        // The About card closes the settings list: scroll it into view.
        waitUntil("the settings list") { topNodes().any { "Audio output" in it.labels() } }
        topNodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy) }.forEach { it.action!!(0f, 100_000f) }
        click("Open-source licences")
        waitUntil("the licences") { topNodes().any { "libusb" in it.labels() } }
        val shown = topNodes().flatMap { it.labels() }
        assertTrue(shown.toString(), shown.containsAll(listOf("libusb", "GNU LGPL 2.1 · libusb contributors", "AndroidX, Jetpack Compose")))

        // The first "View full text" is libusb's.
        click("View full text")
        waitUntil("the licence text") { topNodes().any { it.labels().any { t -> t.length > 20_000 } } }
        val page = topNodes().flatMap { it.labels() }
        assertTrue(page.toString(), "libusb" in page)
        assertEquals("GNU LESSER GENERAL PUBLIC LICENSE", page.single { it.length > 20_000 }.trim().lineSequence().first())
    }
}
