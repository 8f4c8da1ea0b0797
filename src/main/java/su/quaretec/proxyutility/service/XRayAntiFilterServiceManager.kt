/*
 * Singleton linking the libxray core to whichever ServiceControl is stored in serviceRef. The core
 * is created once with XRayCallback, which forwards protect, setup and shutdown to that service.
 * When the soft reference is unset or cleared, setup and shutdown return -1 and protect returns
 * true. ReceiveMessageHandler answers broadcasts through the same reference, and stopXrayPoint
 * stops the core loop on a main-thread coroutine. A service must be stored in serviceRef before
 * callbacks or broadcasts can do anything.
 */
package su.quaretec.proxyutility.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import java.io.IOException
import java.lang.ref.SoftReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import libxray.Libxray
import libxray.XRayPoint
import libxray.XRayVPNServiceSupportsSet

import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager

object XRayAntiFilterServiceManager {
    /**
     * The second argument is true only on API 25 (N_MR1) and above.
     */
    val xrayPoint: XRayPoint = Libxray.newXRayPoint(XRayCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    var notificationManager: NotificationManager? = null
    /**
     * The GC may clear a SoftReference under memory pressure, after which every callback falls
     * back to its no-service result.
     */
    var serviceRef: SoftReference<ServiceControl>? = null
    var fragment: XRayConfig.OutboundBean.OutSettingsBean.FragmentBean? = null
    val fragmentSettings by lazy { XRayConfig.OutboundBean.OutSettingsBean.FragmentBean() }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other coroutines.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val settingsStorage = lazy { MmkvManager.settingsStorage }

    fun stopXrayPoint() {
        coroutineScope.launch {
            // Other failures are swallowed, but interruption and cancellation are rethrown so they
            // still propagate.
            runCatching {
                xrayPoint.coreStopLoop()
            }.onFailure {
                if (it is InterruptedException || it is CancellationException) throw it
            }
        }
    }

    class XRayCallback : XRayVPNServiceSupportsSet {
        override fun onEmitStatus(code: Long, status: String?): Long {
            return 0L
        }

        override fun prepare(): Long {
            return 0L
        }

        override fun protect(fd: Long): Boolean {
            // With no service held, this reports success without protecting the socket.
            val service = serviceRef?.get() ?: return true
            return service.protectSocket(fd.toInt())
        }

        @Throws(PackageManager.NameNotFoundException::class, IOException::class)
        override fun setup(s: String): Long {
            val service = serviceRef?.get() ?: return -1
            return runCatching {
                service.startService(null)
                0L
            }.onFailure {
                if (it is InterruptedException || it is CancellationException) throw it
            }.getOrDefault(-1L)
        }

        override fun shutdown(): Long {
            val service = serviceRef?.get() ?: return -1
            return runCatching {
                service.stopService()
                0L
            }.onFailure {
                if (it is InterruptedException || it is CancellationException) throw it
            }.getOrDefault(-1L)
        }

    }

    class ReceiveMessageHandler: BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val service = serviceRef?.get() ?: return
            // A null intent gives null and a missing key gives 0; neither matches a branch, so
            // nothing happens.
            when(intent?.getIntExtra("key", 0)) {
                13 -> {
                    if (xrayPoint.isRunning) {
                        MessageUtil.sendToUi(service.getService(), 14, service.getTrafficStats())
                    } else {
                        MessageUtil.sendToUi(service.getService(), 15, "")
                    }
                }
                42 -> {
                    service.stopService()
                }
            }
        }
    }

    val receiveMessageHandler: BroadcastReceiver = ReceiveMessageHandler()
}
