package su.quaretec.proxyutility.feature.subscription_sync

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.google.gson.Gson
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVClient
import su.quaretec.proxyutility.ui.BaseActivity
import su.quaretec.proxyutility.util.Utils

/** Stands in for MainActivity, the TV-side host of the sync dialog. */
class SyncHostActivity : BaseActivity(), SubscriptionSyncDialogFragment.Listener {
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override suspend fun importBatchConfig(
        subscriptionText: String?, newDnsRoute: String?, newDnsDirect: Boolean?, newUpdateInterval: Boolean?,
    ) = Result.success(Unit)
    override fun onFailedToReceiveData() {}
    override fun onDataReceived(url: String) {
        received += url
    }
}

@RunWith(RobolectricTestRunner::class)
class SubscriptionSyncDialogFragmentTest {
    private fun idleUntil(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun phoneSendsOverLoopbackSocketAndDialogCloses() {
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) }
        val wifiManager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifiManager).setConnectionInfo(wifi)
        val activity = Robolectric.buildActivity(SyncHostActivity::class.java).setup().get()
        val fragment = SubscriptionSyncDialogFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, SubscriptionSyncDialogFragment.TAG).commitNow()

        idleUntil { fragment.dialogFlow.value != null }
        val flow = fragment.dialogFlow.value as SubscriptionSyncDialogFragment.DialogFlow.Mobile
        // What the phone reads from the QR: the base64 send-to-device link.
        val link = Utils.decode(flow.url)
        assertTrue(link, link.startsWith("happ://send_to_device/"))
        val info = Gson().fromJson(link.removePrefix("happ://send_to_device/"), SocketServerInfo::class.java)
        assertEquals("127.0.0.1", info.ip)

        val client = KoinJavaComponent.get<SendToTVClient>(SendToTVClient::class.java)
        val sent = runBlocking { client.sendDataToServerViaSocket(info, arrayOf("https://a.example/sub", "vless://b")) }
        assertTrue(sent.isSuccess)
        idleUntil { activity.supportFragmentManager.findFragmentByTag(SubscriptionSyncDialogFragment.TAG) == null }
        assertEquals(listOf("https://a.example/sub", "vless://b"), activity.received.toList())
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(SubscriptionSyncDialogFragment.TAG))
    }
}
