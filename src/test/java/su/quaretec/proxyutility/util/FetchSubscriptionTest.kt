/*
 * Exercises Utils.fetchSubscription against a local HttpServer. The handler records the x-hwid
 * request header and adds profile-title and profile-update-interval headers to every reply. It
 * answers /sub with 200 and a body holding an announce line and one vless link, and any other path
 * with 404 and "missing". The first test passes the fetched body to
 * HappConfigManager.importBatchConfig and checks that metadata from both the headers and the body
 * reach the import result. Raw server and subscription storage are emptied before each test.
 */
package su.quaretec.proxyutility.util

import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import su.quaretec.proxyutility.dto.SubscriptionItem

@RunWith(RobolectricTestRunner::class)
class FetchSubscriptionTest {
    private lateinit var server: HttpServer
    private var seenHwid: String? = null
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /** A subscription host: /sub answers links with meta headers, anything else 404. */
    @Before
    fun start() {
        // Loopback on port 0, so the system picks a free port that base reads back.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            seenHwid = exchange.requestHeaders.getFirst("x-hwid")
            val found = exchange.requestURI.path == "/sub"
            val body = (if (found) "#announce: Hello\nvless://u@a.org:443#one" else "missing").toByteArray()
            exchange.responseHeaders.add("profile-title", "Provider")
            exchange.responseHeaders.add("profile-update-interval", "12")
            // The length is the exact body size, so the 404 reply still delivers "missing".
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        MmkvManager.serverRawStorage.clearAll()
        MmkvManager.subStorage.clearAll()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun headersAndBodyMetaReachTheImport() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's secure settings give ANDROID_ID the value "device-1". With the preference
        // below on, the fetch sends it as x-hwid.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        MmkvManager.settingsStorage.encode("pref_send_hwid_enabled_subscription", true)
        val response = Utils.fetchSubscription("$base/sub", "s", SubscriptionItem(), false, null, null, null, false)
        assertNull(response.errorCode)
        assertEquals("device-1", seenHwid)
        // The body holds one link, so count is 1; "#announce: Hello" supplies the announce text
        // next to the two header values.
        val result = HappConfigManager.importBatchConfig(response.body, "s", false)
        assertEquals(1, result.count)
        assertEquals("Provider", result.headerMetaParams?.profileTitle)
        assertEquals(12, result.headerMetaParams?.profileUpdateInterval)
        assertEquals("Hello", result.headerMetaParams?.announce)
    }

    @Test
    fun errorStatusGivesItsCode() {
        // A 404 still returns the body, and errorCode carries the HTTP status.
        val response = Utils.fetchSubscription("$base/none", "s", SubscriptionItem(), false, null, null, null, false)
        assertFalse(response.isSuccess)
        assertEquals(404, response.errorCode?.code)
        assertEquals("missing", response.body)
    }
}
