package ru.minevo.ui.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.R
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.silentWav
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.theme.AudioSettingsEntryPoint

@RunWith(RobolectricTestRunner::class)
class UsbDacJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var picker: UsbDacPickerViewModel

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        // The settings store is one per process: leave the route as it was.
        picker.selectSystemRoute()
        idleUntil { picker.state.value.selectedId == null }
    }

    @Test
    fun anAttachedUsbAudioDeviceIsListedAndSelectingItRoutesThePlayerToUsb() {
        // A DAC with one audio-streaming interface, plugged in and allowed, as the host reports it.
        val config = UsbConfiguration(1, "", 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "", UsbConstants.USB_CLASS_AUDIO, 2, 0)))
        }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x20b1, 0x0001, 0, 0, 0, "XMOS", "Test DAC", "1.0", arrayOf(config), "1",
            true, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        picker = ViewModelProvider(activity)[UsbDacPickerViewModel::class.java]
        idleUntil { picker.state.value.devices.isNotEmpty() }
        val item = picker.state.value.devices.single()
        assertEquals("8369:1:Test DAC" to true, item.dac.id to item.hasPermission)

        picker.selectDevice(item)
        idleUntil { picker.state.value.selectedDacConnected }
        assertEquals(item.dac.id, picker.state.value.selectedId)
        val settings = EntryPointAccessors.fromApplication(app, AudioSettingsEntryPoint::class.java).audioSettings()
        assertEquals(item.dac.id, runBlocking { settings.usbDeviceId.first() })

        // Playing now takes the USB route: the host's connection to the DAC answers no descriptor
        // requests, so the player stops there with its message instead of using the system output.
        val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
            .playbackController() as EnginePlayerAdapter
        val wav = Files.createTempFile("tone", ".wav").toFile().apply { writeBytes(silentWav(1000)) }
        player.playFromList(listOf(Track(wav.path, "Tone", "", "", 0L, Uri.fromFile(wav), null, AudioFormat.WAV)), 0)
        idleUntil { player.state.value.backendSetup.isNotEmpty() }
        assertEquals("DAC_UNAVAILABLE", player.state.value.backendSetup)
        assertEquals(app.getString(R.string.app_usb_dac_descriptors_failed), player.state.value.userMessage)
        wav.delete()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
