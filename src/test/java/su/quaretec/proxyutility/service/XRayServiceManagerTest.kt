/*
 * Runs the proxy, VPN and anti-filter services under Robolectric and follows them through the
 * integer codes they broadcast on MessageUtil.ACTION_UI, which a receiver registered in setUp
 * appends to codes. setUp clears settings, stores one selected server and registers a proxy
 * IVpnManager, so that establishing the VPN reaches it and the VpnConfig is kept in vpn.
 * startRequested lets XRayServiceManager pick the service class and then creates and starts it as
 * the system would. stop sends message 4 and waits for the shared core to stop. Tests read the
 * routed address families and the allowed and disallowed app lists from the kept config.
 */
package su.quaretec.proxyutility.service

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.IVpnManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.lang.reflect.Proxy
import java.net.Inet6Address
import java.net.InetAddress
import libxray.XRayPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.enums.EIpType
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.XRayConfigUtilTest
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [XRayServiceManagerTest.ShadowVpnBuilder::class])
class XRayServiceManagerTest {
    companion object {
        /** The core object lives as long as the JVM. */
        val core get() = XRayServiceManager::class.java.getDeclaredField("xrayPoint").apply { isAccessible = true }.get(null) as XRayPoint
    }

    /**
     * The Builder parses address strings with Android's InetAddress.parseNumericAddress, which a JVM
     * lacks, and checks apps through a package service that Robolectric does not register.
     */
    @Implements(VpnService.Builder::class)
    class ShadowVpnBuilder {
        @RealObject lateinit var real: VpnService.Builder

        /**
         * Replaces the package check with a lookup in the shadow package manager, which throws for
         * a package that is not installed. The per-app test installs its chosen packages so they
         * pass.
         */
        @Implementation fun verifyApp(packageName: String) {
            HappApplication.instance.packageManager.getApplicationInfo(packageName, 0)
        }

        /**
         * Resolves the string with InetAddress.getByName, which the JVM has, and passes the result
         * to the real Builder's InetAddress overload. addRoute below does the same.
         */
        @Implementation fun addAddress(address: String, prefix: Int) = real.addAddress(InetAddress.getByName(address), prefix)

        @Implementation fun addRoute(address: String, prefix: Int) = real.addRoute(InetAddress.getByName(address), prefix)
    }

    private val app get() = HappApplication.instance
    /**
     * Every int extra "key" broadcast on ACTION_UI, in arrival order. Tests check membership, and
     * the anti-filter test also checks order.
     */
    private val codes = mutableListOf<Int>()
    /** The VPN interface the system was last asked to establish. */
    private var vpn: VpnConfig? = null

    @Before
    fun setUp() {
        // Clears settings, so pref_mode, the IP type and the per-app options from an earlier test
        // do not carry over.
        MmkvManager.settingsStorage.clearAll()
        MmkvManager.encodeServerConfig("guid1", XRayConfigUtilTest.shareLinkServer("example.com"))
        MmkvManager.mainStorage.encode("SELECTED_SERVER", "guid1")
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                codes += intent!!.getIntExtra("key", 0)
            }
        }, IntentFilter(MessageUtil.ACTION_UI), Context.RECEIVER_NOT_EXPORTED)
        // the system's VPN manager, as VpnService.Builder reaches it: keeps the config, gives an interface
        // (whose close is left out: on a JVM it needs java.io opened to Robolectric)
        val tun = ParcelFileDescriptor.open(File(app.cacheDir, "tun").apply { createNewFile() }, ParcelFileDescriptor.MODE_READ_WRITE)
        // A dynamic proxy that returns null for every IVpnManager call except establishVpn. That
        // call records its VpnConfig and returns a descriptor for the tun file whose close does
        // nothing.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, method, args ->
            if (method.name == "establishVpn") object : ParcelFileDescriptor(tun) { override fun close() = Unit }.also { vpn = args[0] as VpnConfig } else null
        }
        // Registered as the VPN management binder service, so VpnService reaches this proxy and
        // not a missing system service.
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java, manager as IVpnManager)
    }

    /**
     * Maps each route to its address family only, because tests compare which families are routed,
     * not the prefixes.
     */
    private fun routes() = vpn!!.routes.map { if (it.destination.address is Inet6Address) "IPv6" else "IPv4" }

    /** Starts the service XRayServiceManager asked for, as the system would. */
    private fun <T : Service> startRequested(type: Class<T>): T {
        XRayServiceManager.startXrayService(app, true)
        // The started intent names the class XRayServiceManager picked for the current mode, and
        // that class is checked before the service is built from the intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }

    /** Stops the service and waits for the core, which stops in the background after 41. */
    private fun stop(service: Service) {
        MessageUtil.sendToService(app, 4, "")
        // Waits for code 41, for the service to stop itself, and for the shared core to stop
        // running, so a following start in the same test begins from a stopped core.
        idleUntil { 41 in codes && shadowOf(service).isStoppedBySelf && !core.isRunning }
    }

    @Test
    fun proxyModeRunsTheSelectedServerAndStops() {
        // "Proxy" mode must start XRayProxyOnlyService, whose foreground notification is titled
        // "Test server".
        MmkvManager.settingsStorage.encode("pref_mode", "Proxy")
        val service = startRequested(XRayProxyOnlyService::class.java)
        idleUntil { 31 in codes }
        assertEquals("Test server", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Sends message 1 and waits for code 11. After a stop, codes is cleared and the service is
        // started again, to check that a second start after a stop also reaches 31.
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
        // With default settings only an IPv4 route is added, and neither the allowed nor the
        // disallowed app list is set.
        assertEquals(listOf("IPv4"), routes())
        assertEquals(listOf(null, null), listOf(vpn!!.allowedApplications, vpn!!.disallowedApplications))
        stop(service)
    }

    private fun startVpn() {
        codes.clear()
        // Clears codes so that an earlier 31 cannot satisfy the wait, then stops right after 31.
        // Only the VpnConfig kept in vpn is inspected afterwards.
        stop(startRequested(XRayVpnService::class.java).also { idleUntil { 31 in codes } })
    }

    @Test
    fun perAppProxyAllowsOrSkipsTheChosenApps() {
        // Both packages are installed so verifyApp finds them. ON puts them in allowedApplications
        // and BYPASS in disallowedApplications, and the lists are sorted so the comparison ignores
        // order.
        val chosen = listOf("com.example.browser", "com.example.mail")
        chosen.forEach { name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })
        }
        MmkvManager.settingsStorage.encode(AppConfig.PREF_PER_APP_PROXY_SET, chosen.toSet())
        MmkvManager.settingsStorage.encode(AppConfig.PREF_PER_APP_PROXY_MODE, PerAppProxyMode.ON.ordinal)
        startVpn()
        assertEquals(listOf(chosen, null), listOf(vpn!!.allowedApplications.sorted(), vpn!!.disallowedApplications))
        MmkvManager.settingsStorage.encode(AppConfig.PREF_PER_APP_PROXY_MODE, PerAppProxyMode.BYPASS.ordinal)
        startVpn()
        assertEquals(listOf(null, chosen), listOf(vpn!!.allowedApplications, vpn!!.disallowedApplications.sorted()))
    }

    @Test
    fun ipv6TypeAlsoRoutesIpv6() {
        // The IPv6 type adds an IPv6 route after the IPv4 one.
        MmkvManager.settingsStorage.encode("pref_ip_type", EIpType.IPV6.value)
        startVpn()
        assertEquals(listOf("IPv4", "IPv6"), routes())
    }

    @Test
    fun antiFilterReportsRunningAndStops() {
        // The anti-filter service is built directly with its extras. "packets" must end up in
        // fragmentSettings, and message 42 stops the service.
        val intent = Intent(app, XRayAntiFilterService::class.java).putExtra("packets", "tlshello")
            .putExtra("dnsMapping", hashMapOf("sub.example" to "192.0.2.1"))
        Robolectric.buildService(XRayAntiFilterService::class.java, intent).create().startCommand(0, 1)
        idleUntil { 14 in codes }
        assertEquals("tlshello", XRayAntiFilterServiceManager.fragmentSettings.packets)
        MessageUtil.sendToService(app, 42, "")
        idleUntil { 15 in codes && !XRayAntiFilterServiceManager.xrayPoint.isRunning }
        // The run code 14 must arrive before the stop code 15.
        assertTrue(codes.indexOf(14) < codes.indexOf(15))
    }
}
