/*
 * Drives the main screen through each way of importing servers under Robolectric, against a
 * loopback HTTP host created fresh before every test. The host records each requested path in
 * fetched and adds a profile-title header to every answer. It answers /sub with an announce line
 * followed by two links, /provider and /fragment with provider settings headers and the links,
 * /geo* paths with a short body, and anything else with 404. Before each test the subscription,
 * server and settings stores are cleared and the network is marked online, so every test starts
 * with no groups. Most tests import through clipboardImport, then poll the list, the stored
 * settings or the progress dialog with idleUntil.
 */
package su.quaretec.proxyutility.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.service.XRayAntiFilterService
import su.quaretec.proxyutility.service.XRayAntiFilterServiceManager
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

/** Every import path as the main screen joins it: its buttons, the scanner's result and VIEW intents. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * A getter, because server is lateinit and only assigned in start(); it reads the OS-chosen
     * port back from the running server on each use.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Two share links separated by a newline; the tests expect their fragments, Alpha and Beta, as
     * the listed server names.
     */
    private val links = "vless://id-1@a.example:443?security=tls#Alpha\ntrojan://pw@b.example:443#Beta"
    /**
     * A getter, so MmkvManager.settingsStorage is looked up on each use rather than once when the
     * test instance is built.
     */
    private val settings get() = MmkvManager.settingsStorage
    /**
     * The paths the host has served, in arrival order; tests count its entries to tell whether a
     * second fetch happened.
     */
    private val fetched = mutableListOf<String>()

    /** A provider's settings headers (/provider), or its fragment settings (/fragment). */
    private val providerHeaders = mapOf(
        "/provider" to mapOf("subscription-auto-connect" to "true", "subscription-ping-on-open-enabled" to "true",
            "fragmentation-enable" to "true", "per-app-proxy-mode" to "BYPASS", "resolve-address-server-dns-domain" to "https://dns.example/dns-query"),
        "/fragment" to mapOf("fragment-bean" to """{"packets":"tlshello","length":"10-20","interval":"10-20"}"""),
    )

    /** A subscription host: /sub answers links with a title header and body meta, /geo* files, anything else 404. */
    @Before
    fun start() {
        // Port 0 lets the OS pick a free loopback port, and a backlog of 0 leaves the queue length
        // to the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            fetched += path
            // Only /provider and /fragment get the settings headers; every other path carries just
            // profile-title.
            providerHeaders[path]?.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // /sub gets an "#announce: Hello" line before the links, which the subscription test
            // reads back as metaParams.announce; a null body means 404.
            val body = when {
                path == "/sub" -> "#announce: Hello\n$links"
                path in providerHeaders -> links
                path.startsWith("/geo") -> "cn"
                else -> null
            }
            // Every answer, 404 included, carries the title "Provider", which the tests expect as
            // the name of an imported subscription group.
            exchange.responseHeaders.add("profile-title", "Provider")
            // A null body is still sent as the text "missing", so the response always has a fixed
            // length; only the status code tells the two cases apart.
            val bytes = (body ?: "missing").toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Clearing all three stores keeps groups, servers and settings written by one test from
        // being seen by the next.
        listOf(MmkvManager.subStorage, MmkvManager.serverRawStorage, MmkvManager.settingsStorage).forEach { it.clearAll() }
        // False makes launches here behave as later openings; the auto-update test sets it true to
        // get the first-launch update.
        HappApplication.justLaunched = false
        // Set before any launch, so imports see a default network that has Internet capability.
        networkOnline()
    }

    /**
     * A delay of 0 stops the host without waiting for exchanges in progress.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * Puts text on the clipboard first, then launches the main screen and taps its clipboard
     * button. With offline, the default network is made inactive only after launch, so the screen
     * starts online and only the import sees the network as down.
     */
    private fun clipboardImport(text: String, offline: Boolean = false): MainActivity {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
        return launchMain().get().apply {
            if (offline) shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
            findViewById<TextView>(R.id.btn_clipboard).performClick()
        }
    }

    /**
     * Passes once every given text appears anywhere in the main list; order and any extra texts
     * are ignored.
     */
    private fun listedSoon(activity: MainActivity, vararg texts: String) = idleUntil { listedTexts(activity).containsAll(texts.toList()) }

    /**
     * Null once the progress dialog fragment is gone, which the tests treat as the update having
     * finished; otherwise the dialog's current message.
     */
    private fun progressText(activity: MainActivity): String? =
        activity.supportFragmentManager.findFragmentByTag(DialogSubscriptionUpdateProgress.TAG)?.view?.findViewById<TextView>(R.id.dialog_progress_text)?.text?.toString()

    @Test
    fun clipboardLinksAreListedInANewLocalGroup() {
        // Links pasted from the clipboard land in a group named by local_subscription_name.
        listedSoon(clipboardImport(links), app.getString(R.string.local_subscription_name), "Alpha", "Beta")
    }

    @Test
    fun scannedQrCodeComesBackAndIsImported() {
        // Camera permission is granted beforehand; the test checks that the button starts
        // ScannerActivity for a result, then returns the links under the SCAN_RESULT extra.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMain().get()
        activity.findViewById<TextView>(R.id.btn_qr_code).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", links))
        listedSoon(activity, "Alpha", "Beta")
    }

    @Test
    fun contentFilesJsonAsCustomConfigElseLinks() {
        // Builds a VIEW intent for a content URI and registers text as that URI's stream with the
        // shadow resolver, so the app reads it as a file.
        fun file(name: String, text: String) = Intent(Intent.ACTION_VIEW, Uri.parse("content://files/$name")).also {
            shadowOf(app.contentResolver).registerInputStream(it.data, text.byteInputStream())
        }
        // The first intent starts the activity; later ones go through newIntent to the same
        // activity. Empty JSON gives toast_none_data, broken JSON a toast starting with
        // toast_malformed_json, and valid JSON is listed by its remarks "Custom". The .txt file is
        // read as links.
        val controller = launchMain(file("empty.json", ""))
        assertEquals(app.getString(R.string.toast_none_data), ShadowToast.getTextOfLatestToast())
        controller.newIntent(file("bad.json", "{ not json"))
        // Matched by prefix, because the toast may carry more text after the message.
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_malformed_json)) }
        controller.newIntent(file("good.json", """{"remarks": "Custom", "outbounds": [{"tag": "proxy", "protocol": "freedom"}]}"""))
        controller.newIntent(file("links.txt", links))
        listedSoon(controller.get(), "Custom", "Alpha", "Beta")
    }

    @Test
    fun addDeepLinkImportsItsLinks() {
        listedSoon(launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("happ://add/vless://id-9@c.example:443#Gamma"))).get(), "Gamma")
    }

    @Test
    fun startCopiesTheGeoAssets() {
        launchMain()
        // Both geo files must appear under Utils.userAssetPath after a plain launch; nothing is
        // fetched from the host here.
        idleUntil { listOf("geoip.dat", "geosite.dat").all { File(Utils.userAssetPath(app), it).exists() } }
    }

    @Test
    fun routingDeepLinkStoresTheProfileAndFetchesItsGeoFiles() {
        val repository = HappApplication.instance.routeSettingsRepository
        // Both geo URLs point at this host, whose /geo* paths answer 200, so the exported link's
        // download succeeds.
        val link = repository.exportProfile(RouteSettingsCache("office", RouteSettingsCache.RoutingSettings(geoipUrl = "$base/geoip.dat", geositeUrl = "$base/geosite.dat")))
        launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Passes once the profile is stored and geosite.dat exists in its geoFilesPath.
        idleUntil { repository.findProfile("office")?.settings?.geoFilesPath?.let { File(it, "geosite.dat").exists() } == true }
    }

    @Test
    fun subscriptionUrlCreatesItsGroupWithHeaderMetaAndClosesTheProgress() {
        // The group is named by the profile-title header, and the announce comes from the body's
        // first line.
        val activity = clipboardImport("$base/sub")
        listedSoon(activity, "Provider", "Alpha", "Beta")
        idleUntil { progressText(activity) == null }
        assertEquals("Hello", MmkvManager.decodeSubscriptions().single().second.metaParams?.announce)
    }

    @Test
    fun providerSettingsAreStoredOnTheFirstFetchOnly() {
        // The first fetch maps the provider headers onto preferences; the wait also requires the
        // progress dialog to be closed before the values are checked.
        val activity = clipboardImport("$base/provider")
        idleUntil { settings.decodeBool("pref_connect_on_open_subscription", false) && progressText(activity) == null }
        assertTrue(settings.decodeBool("pref_ping_on_open_subscription", false) && settings.decodeBool("pref_fragment_enabled", false))
        assertEquals(PerAppProxyMode.BYPASS.ordinal, settings.decodeInt(AppConfig.PREF_PER_APP_PROXY_MODE, -1))
        assertEquals("https://dns.example/dns-query", settings.decodeString("pref_resolve_server_before_start_dns_domain"))
        // a later fetch leaves what the user has changed since
        settings.encode("pref_connect_on_open_subscription", false)
        // first_action in the group's actions refetches the subscription; fetched.size == 2
        // confirms that the second request reached the host.
        activity.groupAction(R.id.first_action)
        idleUntil { fetched.size == 2 && progressText(activity) == null }
        assertFalse(settings.decodeBool("pref_connect_on_open_subscription", true))
    }

    @Test
    fun fragmentSettingsStartTheAntiFilterServiceBeforeTheFetch() {
        // The first import stores the fragment settings on the subscription; the update that
        // follows must start the anti-filter service with them.
        val activity = clipboardImport("$base/fragment")
        idleUntil { MmkvManager.decodeSubscriptions().singleOrNull()?.second?.fragment != null && progressText(activity) == null }
        activity.groupAction(R.id.first_action)
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(XRayAntiFilterService::class.java.name, intent.component!!.className)
        assertEquals(listOf("tlshello", "10-20", "10-20"), listOf("packets", "length", "interval").map { intent.getStringExtra(it) })
        // Only the first import has reached the host, so the service was started before the second
        // fetch.
        assertEquals(listOf("/fragment"), fetched)
        // Robolectric records the start request but runs no service code, so the test creates and
        // starts the service itself to let the update continue.
        Robolectric.buildService(XRayAntiFilterService::class.java, intent).create().startCommand(0, 1)
        // Passes once the progress text has moved on from the plain updating message.
        idleUntil { progressText(activity) != app.getString(R.string.dialog_subscription_update_msg_update) }
        // Sends message code 42 to the service; the test then waits until xrayPoint no longer
        // runs.
        MessageUtil.sendToService(app, 42, "")
        idleUntil { !XRayAntiFilterServiceManager.xrayPoint.isRunning }
    }

    @Test
    fun errorCodeShowsTheHttpErrorDialog() {
        // /missing falls to the 404 branch of the host; the alert tagged DialogAlert must show the
        // code in tv_content.
        val activity = clipboardImport("$base/missing")
        idleUntil { activity.supportFragmentManager.findFragmentByTag("DialogAlert") != null }
        val message = activity.supportFragmentManager.findFragmentByTag("DialogAlert")!!.requireView().findViewById<TextView>(R.id.tv_content)
        assertTrue(message.text.contains("404"))
    }

    @Test
    fun duplicateSubscriptionIsNotAddedAgain() {
        // With duplicates rejected, importing the same URL a second time only shows the update
        // toast for "Provider" and leaves one stored subscription.
        MmkvManager.settingsStorage.encode("pref_reject_duplicates_subscription", true)
        val activity = clipboardImport("$base/sub")
        listedSoon(activity, "Provider", "Alpha")
        activity.findViewById<TextView>(R.id.btn_clipboard).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_success_sub_update, "Provider") }
        assertEquals(1, MmkvManager.decodeSubscriptions().size)
    }

    @Test
    fun offlineSubscriptionImportShowsConnectionError() {
        // The default network goes inactive after launch, so the progress dialog ends on the
        // connection-error message.
        val activity = clipboardImport("$base/sub", offline = true)
        idleUntil { progressText(activity) == app.getString(R.string.dialog_subscription_update_msg_connection_error) }
    }

    @Test
    fun firstResumeUpdatesEverySubscriptionWhenAutoUpdateIsOn() {
        // With auto-update on and justLaunched true, both stored subscriptions are fetched from
        // /sub and each gets the two servers Alpha and Beta.
        MmkvManager.settingsStorage.encode("pref_open_auto_update_subscription", true)
        MmkvManager.saveSubscription(SubscriptionItem(name = "One", url = "$base/sub"), "s1")
        MmkvManager.saveSubscription(SubscriptionItem(name = "Two", url = "$base/sub"), "s2")
        HappApplication.justLaunched = true
        val activity = launchMain().get()
        idleUntil { MmkvManager.getServersByGroup("s1").size == 2 && MmkvManager.getServersByGroup("s2").size == 2 }
        idleUntil { progressText(activity) == null }
    }

    @Test
    fun updateAllSkipsAnEntryWithNoItemAndGoesOn() {
        MmkvManager.saveSubscription(SubscriptionItem(name = "Two", url = "$base/sub"), "s2")
        val activity = launchMain().get()
        // The first pair has no item; the test checks that s2, listed after it, is still fetched.
        activity.updateAllSub(listOf("gone" to null, "s2" to MmkvManager.decodeSubscription("s2")), 0, 2)
        idleUntil { MmkvManager.getServersByGroup("s2").size == 2 }
        idleUntil { progressText(activity) == null }
    }
}
