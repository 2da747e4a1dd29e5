/*
 * Robolectric tests of the app's wiring end to end. Before each test, system properties point the
 * radio lookup at a local RadioBrowserStub and SSDP at a localhost port; after it, both are
 * cleared and the stub is closed. The tests check that every listed ViewModel is built by both the
 * activity's factory and a Hilt factory and shares the one playback controller. They also check
 * that starting playback starts MinevoService with its notification and widget, that the
 * notification's Pause action pauses, and that a station played from the radio view model plays.
 * idleUntil drives the main looper while waiting on the player's background work.
 */
package ru.minevo

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import dagger.hilt.android.EntryPointAccessors
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.playback.MinevoService
import ru.minevo.stubs.RadioBrowserStub
import ru.minevo.ui.dlna.DlnaBrowserViewModel
import ru.minevo.ui.dlna.DlnaViewModel
import ru.minevo.ui.equalizer.EqualizerViewModel
import ru.minevo.ui.favorites.DiscContentsViewModel
import ru.minevo.ui.favorites.FavoriteCategoryViewModel
import ru.minevo.ui.favorites.FavoriteFolderViewModel
import ru.minevo.ui.favorites.FavoritesViewModel
import ru.minevo.ui.favorites.MusicFolderContentsViewModel
import ru.minevo.ui.filebrowser.FileBrowserViewModel
import ru.minevo.ui.home.HomeViewModel
import ru.minevo.ui.library.LibraryViewModel
import ru.minevo.ui.mixer.MixerViewModel
import ru.minevo.ui.nowplaying.NowPlayingViewModel
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.radio.RadioViewModel
import ru.minevo.ui.settings.SettingsViewModel
import ru.minevo.ui.source.SourcePickerViewModel
import ru.minevo.ui.usb.UsbDacPickerViewModel
import ru.minevo.ui.wifi.WifiViewModel
import ru.minevo.widget.MinevoWidgetProvider
import androidx.hilt.lifecycle.viewmodel.HiltViewModelFactory as hiltViewModelFactory

@RunWith(RobolectricTestRunner::class)
class AppComponentTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test, so each test gets its own stub; the controller is
     * the app-wide one from the Hilt entry point.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val radio = RadioBrowserStub()
    private val controller = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
        .playbackController()

    @Before
    fun pointHostsHere() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        // The properties are set before any test builds the activity, so the app's code reads the
        // stub's URLs.
        System.setProperty("minevo.radio.servers", radio.baseUrls.joinToString(","))
        // ServerSocket(0) takes a free port and use closes it at once, so the address names a
        // local port that nothing in the test listens on.
        System.setProperty("minevo.ssdp.address", "127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }

    @After
    fun tearDown() {
        // Cleared after each test so no later test inherits these overrides.
        System.clearProperty("minevo.radio.servers")
        System.clearProperty("minevo.ssdp.address")
        radio.close()
    }

    @Test
    fun everyViewModelComesFromTheActivityFactoryAndHiltViewModelFactoryWithTheOnePlayer() {
        // The arguments of the nav routes, e.g. "dlna/browse/{udn}", reach the ViewModels' SavedStateHandle.
        val routeArgs = bundleOf("udn" to "uuid:from-intent", "discId" to "d1", "folderId" to "f1", "folderName" to "Jazz")
        // setup() drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtras(routeArgs),
        ).setup().get()
        // The order matters below: index 0 is DlnaBrowserViewModel and index 12 is
        // NowPlayingViewModel.
        val viewModels = listOf(
            DlnaBrowserViewModel::class.java, DlnaViewModel::class.java, EqualizerViewModel::class.java,
            DiscContentsViewModel::class.java, FavoriteCategoryViewModel::class.java, FavoriteFolderViewModel::class.java,
            FavoritesViewModel::class.java, MusicFolderContentsViewModel::class.java, FileBrowserViewModel::class.java,
            HomeViewModel::class.java, LibraryViewModel::class.java, MixerViewModel::class.java,
            NowPlayingViewModel::class.java, RadioViewModel::class.java, SettingsViewModel::class.java,
            SourcePickerViewModel::class.java, UsbDacPickerViewModel::class.java, WifiViewModel::class.java,
        )
        // What hiltViewModel() builds, here over a store of its own and a back stack entry's arguments.
        val hiltFactory = hiltViewModelFactory(activity, activity.defaultViewModelProviderFactory)
        // A copy of the activity's default extras with DEFAULT_ARGS_KEY replaced, so the Hilt
        // factory sees "uuid:from-route" instead of the intent's udn.
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply {
            set(DEFAULT_ARGS_KEY, bundleOf("udn" to "uuid:from-route"))
        }
        // A fresh ViewModelStore keeps these instances apart from the ones the activity stores.
        val hiltProvider = ViewModelProvider.create(ViewModelStore(), hiltFactory, extras)
        val byActivity = viewModels.map { ViewModelProvider(activity)[it as Class<ViewModel>] }
        // The key "route:" plus the class name gives each class its own slot in that store.
        val byHilt = viewModels.map { hiltProvider["route:${it.name}", it as Class<ViewModel>] }
        // Idling runs main-thread work the ViewModels queued on creation.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(viewModels, byActivity.map { it.javaClass })
        assertEquals(viewModels, byHilt.map { it.javaClass })
        // The two udn values show that each path reads its own arguments: the activity's intent
        // extras versus the replaced default args.
        assertEquals("uuid:from-intent", (byActivity[0] as DlnaBrowserViewModel).udn)
        assertEquals("uuid:from-route", (byHilt[0] as DlnaBrowserViewModel).udn)
        // The cast fails the test if the entry point hands out a controller of another type.
        val adapter = controller as EnginePlayerAdapter
        // Both NowPlayingViewModel instances must hold the adapter's own signalPath object.
        for (vm in listOf(byActivity, byHilt).map { it[12] as NowPlayingViewModel }) {
            assertSame(adapter.signalPath, vm.signalPath)
        }
        assertSame(adapter, EntryPointAccessors.fromApplication(activity, PlaybackControllerEntryPoint::class.java).playbackController())
    }

    @Test
    fun theServiceThePlayerStartsShowsItsNotificationAndAnswersPause() {
        // Widget id 7 is bound to the provider so its view can be read back after the service
        // renders it.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, ComponentName(app, MinevoWidgetProvider::class.java))
        // A 512-pixel square cover; the widget's art is later expected at 256 pixels wide, half
        // that size.
        val cover = tmp.newFile("cover.png").also { ImageIO.write(BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB), "png", it) }
        controller.playFromList(listOf(track(tmp.newFile("tone.wav").apply { writeBytes(silentWav(60_000)) }, cover)), 0)
        // peek leaves the recorded start in place, and nextStartedService below then takes it.
        idleUntil { shadowOf(app).peekNextStartedService() != null && controller.state.value.isPlaying }
        val started = shadowOf(app).nextStartedService
        assertEquals(MinevoService::class.java.name, started.component!!.className)

        // Robolectric records the start but does not run the service, so it is built here from the
        // recorded intent.
        val service = Robolectric.buildService(MinevoService::class.java, started).create().startCommand(0, 1).get()
        assertSame(controller, service.controller)
        // A lambda, so each call fetches the widget's current view rather than a snapshot.
        val widget = { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7) }
        idleUntil { widget() != null }
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("playback", notification.channelId)
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })
        assertEquals("Tone", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.getLargeIcon())
        assertEquals("Tone", widget()!!.findViewById<TextView>(R.id.widget_title)!!.text.toString())
        assertEquals(256, (widget()!!.findViewById<ImageView>(R.id.widget_art)!!.drawable as BitmapDrawable).bitmap.width)

        // Action 1 is the middle action, the Pause button checked above.
        notification.actions[1].actionIntent.send()
        idleUntil { !controller.state.value.isPlaying }
        assertFalse(controller.state.value.isPlaying)
        // The notification reposted under id 1 now offers Play in that slot.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Play", posted.actions[1].title.toString())

        // The Pause button the old notification still shows leaves playback paused.
        notification.actions[1].actionIntent.send()
        // A short two-second wait that is expected to run out: idleUntil returns silently on
        // timeout, and the assertion after it checks that playback stayed paused.
        idleUntil(2_000) { controller.state.value.isPlaying }
        assertFalse(controller.state.value.isPlaying)
    }

    @Test
    fun aStationPlayedFromTheRadioScreenShowsAsPlaying() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val radioVm = ViewModelProvider(activity)[RadioViewModel::class.java]
        // A collector in viewModelScope subscribes to uiState for the ViewModel's lifetime; the
        // waits below only read uiState.value.
        radioVm.viewModelScope.launch { radioVm.uiState.collect {} }
        // Stations come from the RadioBrowserStub that the properties point at.
        idleUntil { radioVm.uiState.value.stations.isNotEmpty() }

        val station = radioVm.uiState.value.stations.first()
        radioVm.playStation(station)
        idleUntil { controller.state.value.isPlaying }

        assertTrue(controller.state.value.isPlaying)
        assertFalse(controller.state.value.isBuffering)
        assertEquals(station.stationUuid, radioVm.uiState.value.playingStationId)
        // nextStartedService takes the first recorded start, which must be MinevoService.
        assertEquals(MinevoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Alternates idling the main looper and sleeping 20 ms until done returns true or timeoutMs
     * passes. On timeout it returns without failing, so each caller asserts afterwards. done is
     * checked before each round, so a condition that is already true returns at once.
     */
    private fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A Track for a local file; durationMs is 0 and the id is the file path.
     */
    private fun track(file: File, cover: File) = Track(
        id = file.path, title = "Tone", artist = "Test", album = "Tests", durationMs = 0L,
        uri = Uri.fromFile(file), artworkUri = Uri.fromFile(cover), format = AudioFormat.WAV, extension = "wav",
    )
}
