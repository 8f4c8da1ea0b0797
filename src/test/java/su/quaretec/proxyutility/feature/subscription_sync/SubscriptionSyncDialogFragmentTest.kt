package su.quaretec.proxyutility.feature.subscription_sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.feature.send_to_tv.DialogSubscriptionSendToTVFragment
import su.quaretec.proxyutility.ui.DialogAlert
import su.quaretec.proxyutility.ui.MainActivity
import su.quaretec.proxyutility.ui.addMenu
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.ui.loopbackHost
import su.quaretec.proxyutility.ui.shown
import su.quaretec.proxyutility.ui.launchMain
import su.quaretec.proxyutility.ui.texts
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.Utils

/** The TV side (sync dialog) and the phone side (send-to-TV dialog) of one app on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionSyncDialogFragmentTest {
    /**
     * Started for each test instance and stopped in tearDown. Its baseUrl() feeds the system
     * property and the web test's POST.
     */
    private val api = ApiServer.start(0)
    private val host = loopbackHost("vless://u@b.example:443#Fetched")

    @Before
    fun setUp() {
        System.setProperty("api.base.url", api.baseUrl())
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        // The URL of subA is the loopback host, so a subscription the TV imports is fetched from
        // there and appears as "Fetched". Group g1 gives the phone a group named Alpha to check.
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "http://127.0.0.1:${host.address.port}/sub"), "subA")
        MmkvManager.encodeServerConfig("g1", ServerConfig(subscriptionId = "subA", remarks = "First"))
    }

    @After
    fun tearDown() {
        // Clears the property and stops both servers, so the next test instance, which starts its
        // own, does not reach this one's.
        System.clearProperty("api.base.url")
        api.stop()
        host.stop(0)
    }

    /**
     * Looked up by tag on each read rather than kept, so tests can assert null once a finished
     * import has closed the dialog.
     */
    private val MainActivity.sync get() = supportFragmentManager.findFragmentByTag(SubscriptionSyncDialogFragment.TAG) as SubscriptionSyncDialogFragment?
    private val MainActivity.listed get() = texts(findViewById<RecyclerView>(R.id.rv_config_groups))

    /** The TV: the add menu's "receive subscriptions" opens the sync dialog. */
    private fun MainActivity.openSync(): SubscriptionSyncDialogFragment {
        addMenu(R.id.receive_subscriptions)
        // Waits until dialogFlow holds a value. scan() then casts that value to Mobile, which
        // carries the QR URL.
        idleUntil { sync?.dialogFlow?.value != null }
        return sync!!
    }

    /** The phone scans the QR: the base64 send-to-device link with the TV's socket and uid. */
    private fun SubscriptionSyncDialogFragment.scan(): SocketServerInfo {
        // The Mobile url goes through Utils.decode and must start with the send_to_device prefix.
        // The rest of the link is JSON, read back as SocketServerInfo.
        val link = Utils.decode((dialogFlow.value as SubscriptionSyncDialogFragment.DialogFlow.Mobile).url)
        assertTrue(link, link.startsWith("happ://send_to_device/"))
        return Gson().fromJson(link.removePrefix("happ://send_to_device/"), SocketServerInfo::class.java)
    }

    /** The phone opens the link, checks its subscription and sends it. */
    private fun ActivityController<MainActivity>.send(info: SocketServerInfo) {
        // Delivering the link as a new VIEW intent is how the phone opens the scanned link. The
        // test then waits for the send-to-TV dialog's view and for Alpha in its list.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("happ://send_to_device/" + Gson().toJson(info))))
        idleUntil { get().shown<DialogSubscriptionSendToTVFragment>()?.view != null }
        val view = get().shown<DialogSubscriptionSendToTVFragment>()!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rv_config_groups)
        idleUntil { "Alpha" in texts(list) }
        // Checks the first group, Alpha, then waits for send to become enabled before clicking it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.config_group_checkbox).performClick()
        idleUntil { view.findViewById<Button>(R.id.btn_send).isEnabled }
        view.findViewById<Button>(R.id.btn_send).performClick()
    }

    @Test
    fun phoneSendsOverTheTvsLocalSocketAndTheTvImportsIt() {
        val main = launchMain()
        val info = main.get().openSync().scan()
        assertEquals("127.0.0.1", info.ip)
        main.send(info)
        idleUntil { "Fetched" in main.get().listed }
        assertNull(main.get().sync)
        assertNull(main.get().shown<DialogSubscriptionSendToTVFragment>())
    }

    @Test
    fun aCheckedGroupStaysCheckedWhenThePhoneTurns() {
        val main = launchMain()
        // The link's uid and port are not exercised, because this test never presses send. Only
        // the checkbox state across recreation matters here.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("happ://send_to_device/" + Gson().toJson(SocketServerInfo("uid", "127.0.0.1", 1)))))
        // Finds the checkbox again after each wait, because recreate() builds a new activity and
        // dialog and the old view holders no longer belong to the shown list.
        val checkbox = {
            idleUntil { main.get().shown<DialogSubscriptionSendToTVFragment>()?.view?.let { "Alpha" in texts(it.findViewById<RecyclerView>(R.id.rv_config_groups)) } == true }
            val list = main.get().shown<DialogSubscriptionSendToTVFragment>()!!.requireView().findViewById<RecyclerView>(R.id.rv_config_groups)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.config_group_checkbox)
        }
        checkbox().performClick()
        // recreate() destroys and rebuilds the activity, so the checked state has to come back
        // through saved state.
        main.recreate()
        assertTrue(checkbox().isChecked)
    }

    @Test
    fun linesFromAnotherDeviceWithoutTheTvsUidAreNotImported() {
        val main = launchMain()
        val info = main.get().openSync().scan()
        // Another client connects to the TV's port first and writes a vless line that has no uid.
        // After the real send, "Fetched" is listed but "Stranger" is not.
        Socket(info.ip, info.port!!).use { it.getOutputStream().write("vless://u@d.example:443#Stranger\n".toByteArray()) }
        main.send(info)
        idleUntil { "Fetched" in main.get().listed }
        assertFalse("Stranger" in main.get().listed)
    }

    @Test
    fun aConnectionResetWhileTheTvReadsLeavesItWaitingForThePhone() {
        val main = launchMain()
        val info = main.get().openSync().scan()
        // Writes a partial line, then closes with SO_LINGER set to 0, which sends a TCP reset
        // instead of a normal close. The phone's send that follows must still be imported.
        Socket(info.ip, info.port!!).use { it.getOutputStream().write("vless".toByteArray()); it.setSoLinger(true, 0) }
        main.send(info)
        idleUntil { "Fetched" in main.get().listed }
    }

    @Test
    fun socketFailureOffersTheApiWhichTheTvPolls() {
        val main = launchMain()
        // Binding port 0 and closing the socket yields a local port with no listener, so the
        // phone's socket send to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        main.send(main.get().openSync().scan().copy(port = closedPort))
        // The failure shows a DialogAlert whose text ends with the send-via-API string. Its
        // positive button sends through the API instead.
        idleUntil(500) { main.get().supportFragmentManager.findFragmentByTag("DialogAlert") != null }
        val alert = main.get().supportFragmentManager.findFragmentByTag("DialogAlert") as DialogAlert
        assertTrue(texts(alert.requireView()).any { it.endsWith(main.get().getString(R.string.send_to_tv_send_via_api)) })
        alert.requireView().findViewById<Button>(R.id.btn_positive).performClick()
        idleUntil { main.get().shown<DialogSubscriptionSendToTVFragment>() == null }
        // The phone shows a success toast. The TV, which polls the API, then imports "Fetched" and
        // closes its sync dialog.
        assertTrue(ShadowToast.showedToast(main.get().getString(R.string.toast_success)))
        idleUntil(500) { "Fetched" in main.get().listed }
        assertNull(main.get().sync)
    }

    @Test
    fun webFlowShowsACodeAndImportsWhatTheWebsiteSends() {
        val main = launchMain().get()
        val sync = main.openSync()
        // The web input button makes the dialog show a browser code. The test waits until the code
        // is visible and 5 characters long.
        sync.requireView().findViewById<View>(R.id.btn_web_input).performClick()
        val shownCode = sync.requireView().findViewById<TextView>(R.id.tv_browser_code)
        idleUntil { shownCode.isShown && shownCode.text.length == 5 }
        val code = shownCode.text.toString()
        // What the website keeps for that code.
        val sent = Base64.encodeToString("vless://u@c.example:443#Web".toByteArray(), Base64.DEFAULT)
        (URL(api.baseUrl() + "tv/$code").openConnection() as HttpURLConnection).run {
            // Setting doOutput makes HttpURLConnection send a body as a POST. The body is JSON
            // whose "url" is the base64 link, posted to tv/<code> as the website would, and a 200
            // is expected.
            doOutput = true
            outputStream.use { it.write(Gson().toJson(mapOf("url" to sent)).toByteArray()) }
            assertEquals(200, responseCode)
        }
        // The TV picks up the link posted under its code, lists the "Web" server and closes the
        // sync dialog.
        idleUntil(500) { "Web" in main.listed }
        assertNull(main.sync)
    }

    @Test
    fun failureToReceiveShowsTheAlert() {
        val main = launchMain().get()
        main.openSync()
        // Calls the activity's failure callback directly instead of staging a real failure. The
        // alert that follows must contain the failed-to-receive message.
        main.onFailedToReceiveData()
        idleUntil { main.supportFragmentManager.findFragmentByTag("DialogAlert") != null }
        val alert = main.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogAlert
        assertTrue(main.getString(R.string.send_to_tv_failed_to_receive) in texts(alert.requireView()))
    }
}
