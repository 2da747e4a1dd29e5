/*
 * Points RadioStationRepositoryImpl at a local RadioBrowserStub through the comma-separated
 * minevo.radio.servers property. The tests check name search with vote ordering and paging,
 * fallback past a closed port, the server list, and that a chosen server is asked first. The
 * property is set before each repository is built and cleared in tearDown together with the stub.
 */
package ru.minevo.data.radio

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minevo.stubs.RadioBrowserStub

@RunWith(RobolectricTestRunner::class)
class RadioStationRepositoryImplTest {

    private val stub = RadioBrowserStub()

    private fun repository(vararg servers: String): RadioStationRepositoryImpl {
        // The property is set before the repository exists, so the servers are in place when it is
        // built.
        System.setProperty("minevo.radio.servers", servers.joinToString(","))
        // The Dagger-generated factory's newInstance calls the constructor directly with a plain
        // client, with no dependency graph.
        return RadioStationRepositoryImpl_Factory.newInstance(OkHttpClient())
    }

    @After
    fun tearDown() {
        System.clearProperty("minevo.radio.servers")
        stub.close()
    }

    @Test
    fun searchByNameGivesMatchingStationsMostVotedFirstPageByPage() = runBlocking {
        val repo = repository(*stub.baseUrls.toTypedArray())

        val first = repo.searchStations(query = "vienna jazz", limit = 4)
        // An offset equal to the limit asks for the next page of 4.
        val second = repo.searchStations(query = "vienna jazz", limit = 4, offset = 4)

        assertEquals(4, first.size)
        assertTrue((first + second).all { it.name.startsWith("Vienna Jazz") })
        // Votes must be descending across both pages taken together, not only within each page.
        assertEquals((first + second).map { it.votes }.sortedDescending(), (first + second).map { it.votes })
        assertTrue(first.none { it in second })
        // The stream URL points at the stub that answered, here the first server listed.
        assertTrue(first[0].streamUrl.startsWith(stub.baseUrls[0]))
    }

    @Test
    fun searchByCountryFallsBackPastAServerThatIsDown() = runBlocking {
        // Binding port 0 and closing at once leaves a free port where nothing listens, so
        // connections to it fail.
        val down = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        val repo = repository(down, stub.baseUrls[1])

        val found = repo.searchStations(country = "Austria", minBitrate = 192)

        assertTrue(found.isNotEmpty())
        assertTrue(found.all { it.country == "Austria" && it.bitrate >= 192 })
        // After falling back, the repository reports the server that answered as current.
        assertEquals(stub.baseUrls[1], repo.getCurrentServer())
    }

    @Test
    fun aSingleServerStillGivesTheServerList() = runBlocking {
        val repo = repository(stub.baseUrls[0])

        // Even with a single configured server, the list starts with it.
        assertEquals(stub.baseUrls[0], repo.getServers().first())
    }

    @Test
    fun theChosenServerIsAskedFirst() = runBlocking {
        val repo = repository(*stub.baseUrls.toTypedArray())
        // A request is made before setServer, so the switch happens after a server is already in
        // use.
        repo.getCountries()

        repo.setServer(stub.baseUrls[1])

        assertTrue(repo.searchStations(query = "vienna jazz", limit = 1)[0].streamUrl.startsWith(stub.baseUrls[1]))
        assertEquals(stub.baseUrls[1], repo.getCurrentServer())
    }
}
