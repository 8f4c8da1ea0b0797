package su.quaretec.proxyutility.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.lang.ref.SoftReference
import kotlinx.coroutines.runBlocking
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.data.ProxyAppsRepository
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.enums.EIpType
import su.quaretec.proxyutility.util.SettingsUtils
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

/**
 * The core service in VPN mode: all traffic goes through a VPN interface to the core, whose own
 * sockets are protected from it.
 */
class XRayVpnService : VpnService(), ServiceControl {
    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        XRayServiceManager.initialize(SoftReference(this))
        XRayServiceManager.startXray(intent?.getBooleanExtra("silent", false) == true)
        return START_STICKY
    }

    /** Another VPN took over, or the user revoked this one. */
    override fun onRevoke() = stopService()

    override fun getService(): Service = this

    /**
     * Called by the core once it runs: builds the VPN interface, named after the server, for IPv6
     * too when that IP type is set, and for the chosen apps only (ON) or all but them (BYPASS).
     */
    override fun startService(serverConfig: ServerConfig?) {
        val builder = Builder()
            .setSession(serverConfig?.remarks.orEmpty())
            .setMtu(1500)
            .addAddress("10.10.14.1", 30)
            .addRoute("0.0.0.0", 0)
        if (EIpType.fromValue(SettingsUtils.getStorage().decodeString("pref_ip_type")) == EIpType.IPV6) {
            builder.addAddress("fd00:10:10:14::1", 126).addRoute("::", 0)
        }
        val apps = runBlocking { ProxyAppsRepository.loadPerAppProxyBlacklist() }
        when (runBlocking { ProxyAppsRepository.loadPerAppProxyMode() }) {
            PerAppProxyMode.ON -> apps.forEach { builder.addAllowedApplication(it) }
            PerAppProxyMode.BYPASS -> apps.forEach { builder.addDisallowedApplication(it) }
            PerAppProxyMode.OFF -> Unit
        }
        vpnInterface?.close()
        // establish gives null while the VPN consent is missing
        vpnInterface = builder.establish() ?: throw IOException("VPN interface not established")
    }

    override fun stopService() {
        XRayServiceManager.stopXray {
            vpnInterface?.close()
            vpnInterface = null
            stopSelf()
        }
    }

    override fun getTrafficStats(): Long = HappApplication.instance.coreInfoRepository.totalBytes()

    override fun protectSocket(fd: Int): Boolean = protect(fd)
}
