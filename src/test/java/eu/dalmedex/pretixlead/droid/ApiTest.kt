/*
 * Robolectric tests of the API layer against a MockWebServer. They check how status codes map to
 * the three API exceptions, how AppConfigFiller stores a profile or wraps a failure, and which
 * URLs skip certificate checks. Answers are queued with answer before the call that takes them,
 * one per request, in order.
 */
package eu.dalmedex.pretixlead.droid

import eu.dalmedex.pretixlead.droid.api.AndroidHttpClientFactory
import eu.dalmedex.pretixlead.droid.api.AuthenticationApiException
import eu.dalmedex.pretixlead.droid.api.DalmedexExhibitorApi
import eu.dalmedex.pretixlead.droid.api.NetUtils
import eu.dalmedex.pretixlead.droid.api.PermanentApiException
import eu.dalmedex.pretixlead.droid.api.TemporaryApiException
import eu.dalmedex.pretixlead.droid.utils.AppConfigFiller
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageException
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageResourceException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    val server = MockWebServer()
    /**
     * Lazy, so the device is set up against server on first use in a test.
     */
    val conf by lazy { setUpDevice(server) }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The default body is a JSON array with one message, which becomes the message of a
     * PermanentApiException.
     */
    fun answer(code: Int, body: String = """["Not here."]""") = server.enqueue(json(body, code))

    @Test
    fun statusCodesMapToExceptions() {
        val api = DalmedexExhibitorApi(conf, AndroidHttpClientFactory())
        answer(200, PROFILE)
        assertEquals("Expo", api.getProfile().event.name)
        answer(401)
        assertThrows(AuthenticationApiException::class.java) { api.getProfile() }
        answer(404)
        assertEquals("Not here.", assertThrows(PermanentApiException::class.java) { api.getProfile() }.message)
        answer(503)
        assertThrows(TemporaryApiException::class.java) { api.getProfile() }
        // 429 is not among the listed 4xx codes, so it counts as temporary.
        answer(429)
        assertThrows(TemporaryApiException::class.java) { api.getProfile() }
    }

    @Test
    fun fillerStoresProfileOrWrapsFailure() = runBlocking {
        // Seeded so the null below shows that the profile's missing privacy link clears the old
        // one.
        conf.privacyUrl = "https://example.org/old"
        answer(200, PROFILE)
        AppConfigFiller(conf).fill()
        assertEquals("https://example.org/legal", conf.legalNoticeUrl)
        assertEquals(null, conf.privacyUrl)
        assertTrue(conf.allowNotes)
        assertEquals(listOf("hot", "cold"), conf.tags)

        suspend fun failure() = runCatching { AppConfigFiller(conf).fill() }.exceptionOrNull()
        answer(403)
        assertEquals(R.string.error_code_not_accepted, (failure() as WrappedMessageResourceException).messageResource)
        answer(400)
        assertEquals("Not here.", (failure() as WrappedMessageException).message)
        // A 200 whose body cannot be read as a profile maps to the unreachable-server message, and
        // the tags stored earlier survive.
        answer(200, "{}")
        assertEquals(R.string.error_server_unreachable, (failure() as WrappedMessageResourceException).messageResource)
        assertEquals(listOf("hot", "cold"), conf.tags)
    }

    @Test
    fun sslIsOnlyIgnoredForThisMachine() {
        for (url in listOf("https://localhost:8000", "https://127.0.0.1", "https://[::1]:8443/x"))
            assertTrue(url, NetUtils.ignoreSSLforURL(url))
        // localhost.example.org gives false because only the exact name localhost or a 127. prefix
        // counts; null and text that is not a URL give false too.
        for (url in listOf("https://example.org", "https://localhost.example.org", null, "no url"))
            assertFalse("$url", NetUtils.ignoreSSLforURL(url))
    }
}
