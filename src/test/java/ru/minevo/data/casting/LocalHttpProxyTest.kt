/*
 * Serves a temporary file of 1000 patterned bytes through LocalHttpProxy and requests /audio with
 * Range headers via OkHttp. The tests check for 206 responses, the Content-Range and Content-Type
 * headers, and the exact bytes. setUp sets currentUri and currentFileName before start, and
 * tearDown stops the proxy.
 */
package ru.minevo.data.casting

import android.net.Uri
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalHttpProxyTest {

    /**
     * Byte i is i*7 truncated to a byte, so a slice taken at the wrong offset would not match.
     */
    private val bytes = ByteArray(1000) { (it * 7).toByte() }
    private val proxy = LocalHttpProxy(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        val file = File.createTempFile("track", ".flac").apply { writeBytes(bytes); deleteOnExit() }
        proxy.currentUri = Uri.fromFile(file)
        proxy.currentFileName = file.name
        // The port is read only after start has succeeded.
        assertTrue(proxy.start())
    }

    @After
    fun tearDown() = proxy.stop()

    private fun get(range: String): Response = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${proxy.port}/audio").header("Range", range).build(),
    ).execute()

    @Test
    fun rangeRequestGetsThatPartOfTheFile() {
        get("bytes=100-199").use { resp ->
            assertEquals(206, resp.code)
            // 100-199 is inclusive, which is 100 bytes; copyOfRange's end of 200 is exclusive, so
            // both cover the same bytes.
            assertEquals("bytes 100-199/1000", resp.header("Content-Range"))
            assertEquals("audio/flac", resp.header("Content-Type"))
            assertArrayEquals(bytes.copyOfRange(100, 200), resp.body!!.bytes())
        }
    }

    @Test
    fun suffixRangeGetsTheLastBytes() {
        get("bytes=-10").use { resp ->
            assertEquals(206, resp.code)
            // A suffix range of 10 on 1000 bytes covers 990 to 999.
            assertEquals("bytes 990-999/1000", resp.header("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(990, 1000), resp.body!!.bytes())
        }
    }
}
