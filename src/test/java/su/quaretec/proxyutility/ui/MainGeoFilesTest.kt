/*
 * Checks that opening the main screen downloads the active routing profile's geo files while a
 * toolbar indicator shows, and what is left stored when the downloads succeed or fail. The
 * loopback host blocks each request on the release latch. A test can therefore see the indicator
 * while the downloads are held, then count the latch down to let them finish. Paths under
 * /missing/ answer 404 and all others a short body, so the folder given to launchWithProfile
 * chooses the outcome.
 */
package su.quaretec.proxyutility.ui

import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache

@RunWith(RobolectricTestRunner::class)
class MainGeoFilesTest {
    private val repository = HappApplication.instance.routeSettingsRepository
    /**
     * Each handler waits on it for up to 10 seconds; the tests count it down only after the
     * indicator is visible.
     */
    private val release = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            release.await(10, TimeUnit.SECONDS)
            val body = if (exchange.requestURI.path.startsWith("/missing/")) null else "cn\n".toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /** Starts the main screen with the active profile "work" whose geo files are in [folder] of the server. */
    private fun launchWithProfile(folder: String): ActivityController<MainActivity> {
        val base = "http://127.0.0.1:${server.address.port}"
        // folder is "" or "/missing" and prefixes both file URLs, so both downloads succeed or
        // both get 404.
        repository.saveProfile(RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(geoipUrl = "$base$folder/geoip.dat", geositeUrl = "$base$folder/geosite.dat")))
        repository.setActiveProfile("work")
        return launchMain()
    }

    private val ActivityController<MainActivity>.indicator: View get() = get().findViewById(R.id.toolbar_geo_files_background)

    /** Waits for [visibility] while the indicator's animations run. */
    private fun View.waitFor(visibility: Int) = idleUntil {
        // Advancing the clock by 100 ms on each try lets the indicator's animations finish before
        // its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        this.visibility == visibility
    }

    @Test
    fun resumeDownloadsTheActiveProfilesGeoFilesUnderTheIndicator() {
        val main = launchWithProfile("")
        main.indicator.waitFor(View.VISIBLE)
        // Left and back while the files download: the indicator follows the same downloads.
        main.pause().resume()
        release.countDown()
        main.indicator.waitFor(View.GONE)
        val work = repository.findProfile("work")!!
        assertTrue(repository.hasGeoFiles(work))
        assertEquals("work", repository.activeProfileName())
    }

    @Test
    fun failedDownloadsLeaveNoProfileActive() {
        val indicator = launchWithProfile("/missing").indicator
        indicator.waitFor(View.VISIBLE)
        release.countDown()
        indicator.waitFor(View.GONE)
        val work = repository.findProfile("work")!!
        // After two 404 answers neither update time is set, no profile is active and none is still
        // listed as downloading.
        assertNull(work.settings.geoipUpdated ?: work.settings.geositeUpdated)
        assertNull(repository.activeProfileName())
        assertTrue(repository.downloadingProfiles.isEmpty())
    }
}
