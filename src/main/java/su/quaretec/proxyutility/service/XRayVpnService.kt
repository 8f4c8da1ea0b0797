package su.quaretec.proxyutility.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.lang.ref.SoftReference
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.ServerConfig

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

    /** Called by the core once it runs: builds the VPN interface, named after the server. */
    override fun startService(serverConfig: ServerConfig?) {
        val builder = Builder()
            .setSession(serverConfig?.remarks.orEmpty())
            .setMtu(1500)
            .addAddress("10.10.14.1", 30)
            .addRoute("0.0.0.0", 0)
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
