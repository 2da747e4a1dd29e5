/*
 * Drives AudioEngine in real time on silent WAVs made by silentWav. One test plays a 2-second file
 * to its end and expects Completion; the other queues a 3-second file and expects
 * GaplessTransition. Each test hands the engine the fd of a read-only ParcelFileDescriptor and
 * subscribes to events before playRaw. It then waits on the event under a timeout, and closes the
 * descriptor and disposes the engine only after its assertions.
 */
package ru.minevo.audioengine

import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minevo.silentWav

@RunWith(RobolectricTestRunner::class)
class AudioEngineTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A silent 16-bit stereo WAV at 8000 Hz, [ms] long. */
    private fun wav(name: String, ms: Int): File = tmp.newFile(name).apply { writeBytes(silentWav(ms)) }

    /**
     * The descriptor is opened read-only and closed by each test only once playback has been
     * checked.
     */
    private fun open(file: File) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    @Test
    fun playingAWavToItsEndCompletes() = runBlocking {
        val engine = AudioEngine.create()
        val pfd = open(wav("a.wav", 2000))
        assertTrue(engine.setSourceFd(pfd.fd))
        assertEquals(2000L, engine.getDurationMs())
        // The first three values are the rate, bit depth and channel count written by silentWav.
        assertEquals(EngineAudioInfo(8000, 16, 2, false, 0, 8000), engine.getAudioInfo())
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // waiting on events before playRaw is called.
        val event = async(start = CoroutineStart.UNDISPATCHED) { engine.events.first() }

        engine.playRaw()
        delay(300)
        val pos = engine.getPositionMs()
        // 300 ms after playRaw, the wide window allows for scheduling delay while still showing
        // that the position advances with time.
        assertTrue("position $pos", pos in 200L..1000L)

        // The 5-second timeout leaves margin over the 2-second file.
        assertEquals(AudioEngineEvent.Completion, withTimeout(5000) { event.await() })
        assertEquals(false, engine.isPlaying())
        // At completion the position equals the full duration.
        assertEquals(2000L, engine.getPositionMs())
        pfd.close()
        engine.dispose()
    }

    @Test
    fun aPreparedNextWavFollowsGaplessly() = runBlocking {
        val engine = AudioEngine.create()
        val pfd = open(wav("a.wav", 2000))
        assertTrue(engine.setSourceFd(pfd.fd))
        // The next source is given by file path, not by descriptor.
        assertTrue(engine.prepareNextPath(wav("b.wav", 3000).path))
        val event = async(start = CoroutineStart.UNDISPATCHED) { engine.events.first() }

        engine.playRaw()

        assertEquals(AudioEngineEvent.GaplessTransition, withTimeout(5000) { event.await() })
        // After the transition the engine reports the second file's 3000 ms and keeps playing.
        assertEquals(3000L, engine.getDurationMs())
        assertTrue(engine.isPlaying())
        pfd.close()
        engine.dispose()
    }
}
