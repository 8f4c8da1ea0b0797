/*
 * Robolectric tests that drive MainActivity's power button through VPN consent, start of the
 * requested service, the running core and stopping it again. They also cover server addresses
 * resolved over a local DoH server, a missing or disabled subscription, a delay test that answers
 * after power-off, and the routing-error dialog with its update, close and run buttons. @Before
 * stores one subscription, server and selection; each test may overwrite these before open(). A
 * test calls open() first, then power(), answers consent where VPN mode asks for it, runs the
 * requested service itself and waits on the UI. Because the core outlives each test, @After stops
 * it whenever it is still running.
 */
package su.quaretec.proxyutility.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.net.VpnService
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil3.result
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.service.XRayServiceManagerTest
import su.quaretec.proxyutility.ui.dialog_fragments.DialogCoreRoutingErrorFragment
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.RouteSettingsRepository
import su.quaretec.proxyutility.util.XRayConfigUtilTest
import su.quaretec.proxyutility.util.enums.GeoFileType

@RunWith(RobolectricTestRunner::class)
class PowerButtonTest {
    /**
     * A getter, so each use reads HappApplication.instance as it stands in the current test.
     */
    private val app get() = HappApplication.instance
    private lateinit var activity: MainActivity
    /**
     * Set only by runRequestedService, so it is valid only in tests that have requested and run
     * the service.
     */
    private lateinit var service: Service

    /** The core object lives as long as the JVM: a test leaves it stopped. */
    private val core get() = XRayServiceManagerTest.core

    @Before
    fun store() {
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", createdAt = 1), "sub1")
        // The server is filed under sub1, the subscription saved above, with example.com as its
        // address; the first test looks for that address in the core config.
        MmkvManager.encodeServerConfig("g1", XRayConfigUtilTest.shareLinkServer("example.com"))
        MmkvManager.settingsStorage.encode("SELECTED_SERVER", "g1")
        // the delay test after a start asks this machine, where nothing answers
        MmkvManager.settingsStorage.encode("pref_delay_test_url", "http://127.0.0.1:9/")
    }

    @After
    fun stopCore() {
        // A message goes to the service only while the core runs; the wait that follows requires
        // the core to have stopped before the next test starts.
        if (core.isRunning) MessageUtil.sendToService(app, 4, "")
        idleUntil { !core.isRunning }
    }

    private fun open() {
        activity = launchMain().get()
    }

    // Not idled: the circle turns while connecting (each frame moves the clock), until the core reports.
    private fun power() = activity.findViewById<View>(R.id.btn_power).performClick()

    /** Starts the service MainActivity asked the system for, as the system does (the controller's own calls would idle). */
    @Suppress("UNCHECKED_CAST")
    private fun runRequestedService() {
        val intent = shadowOf(app).nextStartedService
        // The service class is loaded by name from the intent's component, so any service
        // MainActivity asks for is built and handed the same intent.
        service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).get()
        // onCreate is called before onStartCommand, in the order the system calls them; startId is
        // 1 and the flags are 0.
        service.onCreate()
        service.onStartCommand(intent, 0, 1)
    }

    private fun running() = activity.findViewById<View>(R.id.running_indicator).visibility == View.VISIBLE

    private fun answerConsent(result: Int) {
        // VpnService.prepare returns the consent intent only while consent is still needed (hence
        // the !!), and the chosen result is delivered to the activity as the answer to that
        // request.
        shadowOf(activity).receiveResult(VpnService.prepare(activity)!!, result, null)
    }

    /**
     * The resource that coil last loaded into the power button; tests compare it with
     * R.raw.ic_power_on or ic_power_off.
     */
    private fun powerImage() = activity.findViewById<ImageView>(R.id.btn_power).result?.request?.data

    @Test
    fun powerOnAfterConsentRunsTheSelectedServerAndPowerOffStopsIt() {
        open()
        power()
        answerConsent(Activity.RESULT_OK)
        runRequestedService()
        // Both conditions are awaited, because the indicator and the power image change separately
        // once the core reports.
        idleUntil { running() && powerImage() == R.raw.ic_power_on }
        assertTrue(core.config.contains("\"address\":\"example.com\""))
        // the service's statistics reach its notification as speeds
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        // Notification id 1 is the service's notification; its text must begin with "proxy" once
        // statistics have reached it.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("proxy"))
        // "test current config" asks the running core for the delay to the test URL
        val host = loopbackHost("")
        // The test URL is changed after the start to a local host that answers, so the manual test
        // can produce a time.
        MmkvManager.settingsStorage.encode("pref_delay_test_url", "http://127.0.0.1:${host.address.port}/")
        val test = activity.findViewById<TextView>(R.id.tv_test_current_config)
        test.performClick()
        // A finished test shows a number followed by " ms" in the same view that was clicked.
        idleUntil { test.text.endsWith(" ms") }
        host.stop(0)

        power()
        // The service must also have stopped itself, not only the UI; shadowOf(service) works here
        // because runRequestedService has set service.
        idleUntil { !running() && powerImage() == R.raw.ic_power_off && shadowOf(service).isStoppedBySelf }
        assertFalse(core.isRunning)
    }

    /** A DoH server on 127.0.0.1 (RFC 8484 GET): answers an A question with [addresses], any other with none. */
    private fun dohHost(vararg addresses: String) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every path goes to this handler, which reads the DNS message from the base64url value
        // after "dns=" in the query string.
        createContext("/") { exchange ->
            val query = Base64.getUrlDecoder().decode(exchange.requestURI.query.substringAfter("dns="))
            // Addresses are returned only when this byte of the question equals 1; any other
            // question gets an empty answer list.
            val answers = if (query[query.size - 3].toInt() == 1) addresses.map { InetAddress.getByName(it).address } else emptyList()
            val message = ByteArrayOutputStream().apply {
                // The first two bytes of the query are echoed, so the reply carries the ID of the
                // request it answers.
                write(query, 0, 2)
                // The header's answer count is taken from answers.size, so it matches the number
                // of records added below.
                write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, answers.size.toByte(), 0, 0, 0, 0))
                // The question is copied back from offset 12, just past the fixed header.
                write(query, 12, query.size - 12)
                // Each record ends with the address bytes from getByName, so the 4 in front of
                // them fits only IPv4 addresses such as those the test passes.
                answers.forEach { write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + it) }
            }.toByteArray()
            // The length is given exactly, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, message.size.toLong())
            exchange.responseBody.use { it.write(message) }
        }
        // HttpServer.start, called inside apply, so the server is already listening when it is
        // returned.
        start()
    }

    @Test
    fun serverNameResolvedToSeveralAddressesRunsOnOneTheTestAnswered() {
        val doh = dohHost("192.0.2.1", "192.0.2.2")
        val host = loopbackHost("")
        // This replaces sub1 from @Before and turns on resolving the server's address before the
        // start.
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", metaParams = MetaParams(resolveAddressServerEnable = true)), "sub1")
        MmkvManager.settingsStorage.encode("pref_resolve_server_before_start_dns_domain", "http://127.0.0.1:${doh.address.port}/dns-query")
        MmkvManager.settingsStorage.encode("pref_resolve_server_before_start_dns_ip", "127.0.0.1")
        MmkvManager.settingsStorage.encode("pref_delay_test_url", "http://127.0.0.1:${host.address.port}/")
        // In Proxy mode these tests run the requested service without answering a consent request.
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        try {
            open()
            power()
            runRequestedService()
            idleUntil { running() }
            // Either address is accepted, since the test does not fix which one answers first; the
            // config is the failure message.
            assertTrue(core.config, listOf("192.0.2.1", "192.0.2.2").any { core.config.contains("\"address\":\"$it\"") })
        } finally {
            doh.stop(0)
            host.stop(0)
        }
    }

    @Test
    fun refusedConsentLeavesItStopped() {
        open()
        power()
        answerConsent(Activity.RESULT_CANCELED)
        idleUntil { true }
        // A refused consent must leave no service request queued.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(running())
    }

    @Test
    fun noSubscriptionShowsTheWarning() {
        // Clearing removes the subscription from @Before; the server g1 and the selection remain
        // stored.
        MmkvManager.subStorage.clearAll()
        open()
        power()
        idleUntil { true }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("DialogAlert"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun disabledSubscriptionClearsTheSelectionAndStartsNothing() {
        // Saving under sub1 again replaces the @Before subscription with a disabled one.
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", createdAt = 1, enabled = false), "sub1")
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        open()
        power()
        idleUntil { true }
        // The press must both remove SELECTED_SERVER and start nothing.
        assertNull(MmkvManager.settingsStorage.decodeString("SELECTED_SERVER"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun delayTestAnsweringAfterPowerOffLeavesItStopped() {
        // the automatic delay test reaches a host that answers (with a reset) only once it is closed
        val silentHost = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        MmkvManager.settingsStorage.encode("pref_delay_test_url", "http://127.0.0.1:${silentHost.localPort}/")
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        open()
        power()
        runRequestedService()
        idleUntil { running() }
        power()
        idleUntil { !running() && !core.isRunning }
        // The socket is closed only after the core has stopped, so the delay result arrives after
        // power-off.
        silentHost.close()
        idleUntil { activity.mainViewModel.delayTestResult.value != null }
        // The late result must not show the proxy as running again.
        assertFalse(running())
    }

    /** The active profile proxies geosite:netflix, a list its downloaded geosite.dat lacks. */
    private fun activeProfileWithoutTheList(filesUrl: String): RouteSettingsCache {
        // Both update stamps are 1, so a later value above 1 shows that an update rewrote them.
        val profile = RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(
            proxyDomainRules = mutableListOf("geosite:netflix"), geoipUrl = "$filesUrl/geoip.dat",
            geositeUrl = "$filesUrl/geosite.dat", geoipUpdated = 1, geositeUpdated = 1,
        ))
        app.routeSettingsRepository.saveProfile(profile)
        // Every geo file holds only "cn", so no list in them contains netflix.
        GeoFileType.entries.forEach { File(profile.settings.geoFilesPath, it.fileName).apply { parentFile!!.mkdirs() }.writeText("cn") }
        app.routeSettingsRepository.setActiveProfile("work")
        return profile
    }

    private fun errorDialog() = activity.shown<DialogCoreRoutingErrorFragment>()

    /**
     * This helper can be called again after a close, as one test does; it requires an error naming
     * NETFLIX and geosite.dat, with nothing running.
     */
    private fun startFailingOnTheList(): View {
        power()
        runRequestedService()
        idleUntil { errorDialog()?.view != null }
        val view = errorDialog()!!.requireView()
        val text = view.findViewById<TextView>(R.id.tv_content).text.toString()
        assertTrue(text, text.contains("NETFLIX") && text.contains("geosite.dat"))
        assertFalse(running())
        return view
    }

    @Test
    fun routingErrorUpdateFetchesTheProfilesGeoFilesAndCloseDismisses() {
        // Every file fetched from this host contains netflix, so the rule can load after the
        // update.
        val server = loopbackHost("cn\nnetflix")
        try {
            val profile = activeProfileWithoutTheList("http://127.0.0.1:${server.address.port}")
            MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
            open()
            val dialog = startFailingOnTheList()
            dialog.findViewById<View>(R.id.btn_update).performClick()
            idleUntil {
                // The wait needs the new file contents and both stamps above 1, read back through
                // RouteSettingsRepository.load().
                File(profile.settings.geoFilesPath, "geosite.dat").readText().contains("netflix") &&
                    RouteSettingsRepository.load()?.settings?.let { it.geoipUpdated!! > 1 && it.geositeUpdated!! > 1 } == true
            }
            dialog.findViewById<View>(R.id.btn_close).performClick()
            idleUntil { errorDialog() == null }

            // the proxy mode starts at once, now with the routing rule
            power()
            runRequestedService()
            idleUntil { running() }
            assertTrue(core.config.contains("geosite:netflix"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun routingErrorCloseThenPowerFailsAgainWithTheDialog() {
        // The files URL points at port 9 on this machine, which nothing answers in these tests.
        activeProfileWithoutTheList("http://127.0.0.1:9")
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        open()
        // After a close, the next press must fail and show the dialog again.
        startFailingOnTheList().findViewById<View>(R.id.btn_close).performClick()
        idleUntil { errorDialog() == null }
        startFailingOnTheList()
    }

    @Test
    fun routingErrorRunStartsWithoutRouting() {
        activeProfileWithoutTheList("http://127.0.0.1:9")
        ShadowVpnService.setPrepareResult(null) // consent given before
        open()
        // Run is expected to start the core without the failing rules, so the config holds no
        // "routing".
        startFailingOnTheList().findViewById<View>(R.id.btn_run).performClick()
        runRequestedService()
        idleUntil { running() && errorDialog() == null }
        assertFalse(core.config.contains("routing"))
    }
}
