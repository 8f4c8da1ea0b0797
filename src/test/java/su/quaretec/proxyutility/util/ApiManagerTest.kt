/*
 * Runs ApiManager against an ApiServer started on a free port for each test. start points the
 * "api.base.url" system property at that server and empties subscription storage, and stop shuts
 * the server and removes the property. post acts as a provider that stores a JSON answer at a
 * path, and the app's later requests read that answer back. Tests cover install-id restriction,
 * extra status for subscriptions, sending configs to a TV, and what happens when no base URL is
 * set.
 */
package su.quaretec.proxyutility.util

import android.util.Base64
import apiserver.ApiServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.feature.send_to_tv.SendToTvResult

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private lateinit var server: ApiServer
    /**
     * A getter, so each use reads the application's current apiManager.
     */
    private val api get() = HappApplication.instance.apiManager

    @Before
    fun start() {
        server = ApiServer.start(0)
        System.setProperty("api.base.url", server.baseUrl())
        MmkvManager.subStorage.clearAll()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("api.base.url")
    }

    /** What a provider leaves at the API. */
    private fun post(path: String, json: String) {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        // A stored answer must return 200, so a failed store fails the test at its cause.
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun installIdCheckRestrictsTheSubscription() = runBlocking {
        // Marks install id inst-1 as unavailable.
        post("qlimited_link/install/inst-1", """{"isAvailable":false,"message":"blocked","providerId":"p1"}""")
        val item = SubscriptionItem(url = "https://sub.example/s", metaParams = MetaParams(installId = "inst-1"))
        val status = HappApplication.instance.checkExtraIdsInteractor(item, "sub")
        assertEquals(CheckExtraIdsInteractor.ImportStatus.Restricted, status)
        // Besides returning Restricted, the interactor writes importAllowed = false into the
        // stored subscription "sub".
        assertEquals(false, MmkvManager.decodeSubscription("sub")?.importAllowed)
        assertTrue(api.checkSubscriptionRestricted(ApiManager.ApiBaseUrl.QLIMITED_LINK, item).isRestricted())
    }

    @Test
    fun extraStatusOfSubscriptionsNotCheckedYet() = runBlocking {
        post("extra/prov-1", """{"extraStatusCode":3,"statusCode":1}""")
        MmkvManager.saveSubscription(SubscriptionItem(url = "https://a.example/s", metaParams = MetaParams(providerId = "prov-1")), "a")
        // "b" already has an extra status, so the check skips it. Only "a" is reported, with the
        // stored code 3.
        MmkvManager.saveSubscription(SubscriptionItem(url = "https://b.example/s", extraStatus = 1, metaParams = MetaParams(providerId = "prov-1")), "b")
        val seen = mutableListOf<Pair<String, Int?>>()
        api.checkAllSubscriptionsExtra { guid, status -> seen += guid to status.code }
        assertEquals(listOf("a" to 3), seen)
    }

    @Test
    fun configsSentForATvAreWhatTheTvReads() = runBlocking {
        // Before anything is sent, reading tv-1 fails.
        assertTrue(api.sendTvGet("tv-1").isFailure)
        assertEquals(SendToTvResult.Success, api.sendConfigs("tv-1", "https://sub.example/s", "vless://u@a.org:443"))
        val text = api.sendTvGet("tv-1").getOrThrow().url!!
        // The TV receives one URL-safe, unwrapped Base64 string of the configs joined by newlines.
        assertEquals("https://sub.example/s\nvless://u@a.org:443", String(Base64.decode(text, Base64.NO_WRAP or Base64.URL_SAFE)))
    }

    @Test
    fun noBaseUrlFailsLikeAnUnreachableApi() = runBlocking {
        // Removing the property during the test leaves ApiManager with no base URL.
        System.clearProperty("api.base.url")
        // With no base URL, sending gives the same ApiNoInternetError as an API that cannot be
        // reached, and the extra check below reports failure.
        assertEquals(SendToTvResult.ApiNoInternetError, api.sendConfigs("tv-1", "x"))
        assertFalse(api.checkSubscriptionExtra(SubscriptionItem(providerId = "p")).status()!!.isSuccess)
    }
}
