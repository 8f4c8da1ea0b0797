/*
 * Drives RoutingRulesActivity under Robolectric against a local HTTP server that serves a six-byte
 * geoip.dat at /geoip.dat and answers 404 at /missing. Each test saves a profile named "work"
 * through the application's route settings repository, opens the activity for it with the
 * "profileName" extra, clicks rows, and then checks both the screen and what the repository holds.
 * Downloads finish outside the click, so waitForText polls with idleUntil until a status text
 * takes its expected prefix. Each test instance builds its own server, and stop shuts it after the
 * test.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.enums.EDnsType
import su.quaretec.proxyutility.ui.widget.CustomSpinner

@RunWith(RobolectricTestRunner::class)
class RoutingRulesActivityTest {
    private val repository = HappApplication.instance.routeSettingsRepository
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default. The
     * server is started inside apply, so base below can read the real port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        // The declared length of 6 matches the six bytes of "CN\nRU\n", which is why the download
        // test expects the size text to end with "6.00 B".
        createContext("/geoip.dat") { it.sendResponseHeaders(200, 6); it.responseBody.use { body -> body.write("CN\nRU\n".toByteArray()) } }
        // A length of -1 sends the 404 with no body, so the GeoIP download from here fails.
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        start()
    }
    /**
     * Property initializers run in order, so server already exists and listens when this string is
     * built.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun open(geositeUrl: String): RoutingRulesActivity {
        // The GeoIP link always points at the served file, while the geosite link varies by test
        // to choose success, a 404, a malformed link or an empty one.
        repository.saveProfile(RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(geoipUrl = "$base/geoip.dat", geositeUrl = geositeUrl)))
        // setup() runs create, start and resume, so the rows are bound before the test clicks
        // them.
        return Robolectric.buildActivity(RoutingRulesActivity::class.java, Intent().putExtra("profileName", "work")).setup().get()
    }

    /**
     * Waits up to the limit of 500 for the status text to begin with prefix. It returns the whole
     * text so the caller can check the part after the prefix.
     */
    private fun RoutingRulesActivity.waitForText(id: Int, prefix: String): String {
        val view = findViewById<TextView>(id)
        idleUntil(500) { view.text.startsWith(prefix) }
        return view.text.toString()
    }

    @Test
    fun geoIpDownloadStoresTheFileAndItsDate() {
        // The geosite link is the 404 path, so at the start neither file is on disk and the
        // warning block shows.
        val activity = open("$base/missing")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_geo_warning).visibility)
        assertEquals("Never downloaded", activity.findViewById<TextView>(R.id.tv_geoip_time).text)
        activity.findViewById<View>(R.id.cl_geo_ip).performClick()
        // A finished download shows "Updated " and the file size, and 6 bytes formats as "6.00 B".
        assertTrue(activity.waitForText(R.id.tv_geoip_time, "Updated ").endsWith("6.00 B"))
        val profile = repository.findProfile("work")!!
        assertNotNull(profile.settings.geoipUpdated)
        // The download is written as geoip.dat inside the profile's geoFilesPath folder.
        assertEquals("CN\nRU\n", File(profile.settings.geoFilesPath, "geoip.dat").readText())
    }

    @Test
    fun titleRowDownloadsBothFiles() {
        // Both links point at the same served file, so the title row's click can fetch both files
        // successfully.
        val activity = open("$base/geoip.dat")
        activity.findViewById<View>(R.id.cl_geo_settings_title).performClick()
        activity.waitForText(R.id.tv_geoip_time, "Updated ")
        activity.waitForText(R.id.tv_geosite_time, "Updated ")
        assertTrue(repository.hasGeoFiles(repository.findProfile("work")!!))
    }

    @Test
    fun failedDownloadAndBadLinkShowTheirState() {
        // The first case fails with a 404 and must leave geositeUpdated null. The second case uses
        // text that is not a URL, which gives a different message.
        open("$base/missing").run {
            findViewById<View>(R.id.iv_refresh_geosite).performClick()
            assertEquals("The last download failed", waitForText(R.id.tv_geosite_time, "The last"))
            assertNull(repository.findProfile("work")!!.settings.geositeUpdated)
        }
        open("no link").run {
            findViewById<View>(R.id.cl_geo_site).performClick()
            assertEquals("The link is not correct", waitForText(R.id.tv_geosite_time, "The link"))
        }
    }

    @Test
    fun dnsAndDomainStrategyRowsSaveTheProfile() {
        // An empty geosite link, because this test downloads nothing.
        val activity = open("")
        activity.findViewById<CustomSpinner>(R.id.spinner_domestic_type).setSelection(EDnsType.DOH.ordinal)
        activity.findViewById<CustomSpinner>(R.id.spinner_domain_strategy).setSelection(0)
        // Spinner selection callbacks are posted to the main looper, so the looper is idled before
        // the screen and the repository are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_dns_domestic_edit_domain).visibility)
        // The typed domain is saved on the text change itself, since the repository is read next
        // with no idling.
        activity.findViewById<EditText>(R.id.et_dns_domestic_domain).setText("dns.example")
        val settings = repository.findProfile("work")!!.settings
        assertEquals(EDnsType.DOH, settings.domesticDnsType)
        assertEquals("dns.example", settings.domesticDnsDomain)
        // Position 0 of the domain strategy spinner is stored as "AsIs".
        assertEquals("AsIs", settings.domainStrategy)
        activity.findViewById<View>(R.id.cl_fake_dns_enabled).performClick()
        assertTrue(repository.findProfile("work")!!.settings.fakeDnsEnabled)

        activity.findViewById<View>(R.id.cl_edit_rules).performClick()
        // nextStartedActivity returns the recorded intent and removes it, so later checks see only
        // new starts.
        assertEquals(RoutingSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The delete row removes the profile and also finishes the screen.
        activity.findViewById<View>(R.id.cl_delete_profile).performClick()
        assertNull(repository.findProfile("work"))
        assertTrue(activity.isFinishing)
    }
}
