package su.quaretec.proxyutility.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.lang.ref.SoftReference
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.ServerConfig

/**
 * The core service without VPN: apps reach the core through its local SOCKS and HTTP proxies.
 */
class XRayProxyOnlyService : Service(), ServiceControl {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        XRayServiceManager.initialize(SoftReference(this))
        XRayServiceManager.startXray(intent?.getBooleanExtra("silent", false) == true)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun getService(): Service = this

    /** The proxies are the core's own inbounds: there is no interface to build. */
    override fun startService(serverConfig: ServerConfig?) {}

    override fun stopService() = XRayServiceManager.stopXray { stopSelf() }

    override fun getTrafficStats(): Long = HappApplication.instance.coreInfoRepository.totalBytes()

    /** Without a VPN the core's sockets cannot loop back into it. */
    override fun protectSocket(fd: Int): Boolean = true
}
