package su.quaretec.proxyutility.service

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import libxray.XRayPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.XRayConfigUtilTest

@RunWith(RobolectricTestRunner::class)
class XRayServiceManagerTest {
    companion object {
        /** The core object lives as long as the JVM. */
        val core get() = XRayServiceManager::class.java.getDeclaredField("xrayPoint").apply { isAccessible = true }.get(null) as XRayPoint
    }

    private val app get() = HappApplication.instance
    private val codes = mutableListOf<Int>()

    @Before
    fun setUp() {
        MmkvManager.settingsStorage.clearAll()
        MmkvManager.encodeServerConfig("guid1", XRayConfigUtilTest.shareLinkServer("example.com"))
        MmkvManager.mainStorage.encode("SELECTED_SERVER", "guid1")
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                codes += intent!!.getIntExtra("key", 0)
            }
        }, IntentFilter(MessageUtil.ACTION_UI), Context.RECEIVER_NOT_EXPORTED)
    }

    /** Starts the service XRayServiceManager asked for, as the system would. */
    private fun <T : Service> startRequested(type: Class<T>): T {
        XRayServiceManager.startXrayService(app, true)
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }

    /** Stops the service and waits for the core, which stops in the background after 41. */
    private fun stop(service: Service) {
        MessageUtil.sendToService(app, 4, "")
        idleUntil { 41 in codes && shadowOf(service).isStoppedBySelf && !core.isRunning }
    }

    @Test
    fun proxyModeRunsTheSelectedServerAndStops() {
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        val service = startRequested(XRayProxyOnlyService::class.java)
        idleUntil { 31 in codes }
        assertEquals("Test server", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        MessageUtil.sendToService(app, 1, "")
        idleUntil { 11 in codes }

        stop(service)
        codes.clear()
        stop(startRequested(XRayProxyOnlyService::class.java).also { idleUntil { 31 in codes } })
    }

    @Test
    fun vpnModeIsTheDefault() {
        val service = startRequested(XRayVpnService::class.java)
        idleUntil { 31 in codes }
        stop(service)
    }

    @Test
    fun antiFilterReportsRunningAndStops() {
        val intent = Intent(app, XRayAntiFilterService::class.java).putExtra("packets", "tlshello")
            .putExtra("dnsMapping", hashMapOf("sub.example" to "192.0.2.1"))
        Robolectric.buildService(XRayAntiFilterService::class.java, intent).create().startCommand(0, 1)
        idleUntil { 14 in codes }
        assertEquals("tlshello", XRayAntiFilterServiceManager.fragmentSettings.packets)
        MessageUtil.sendToService(app, 42, "")
        idleUntil { 15 in codes && !XRayAntiFilterServiceManager.xrayPoint.isRunning }
        assertTrue(codes.indexOf(14) < codes.indexOf(15))
    }
}
