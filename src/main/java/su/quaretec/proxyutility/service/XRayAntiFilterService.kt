/*
 * Each start stores this service, the notification manager and the fragment settings in the shared
 * XRayAntiFilterServiceManager object, goes foreground, builds the core's JSON config, registers
 * the message receiver and starts the core through that object's xrayPoint. Whether the core is
 * running after the start decides the reply: 14 with the traffic total, or a full stop.
 * stopService undoes these steps in reverse: core, receiver, then the foreground state and the
 * service. Traffic is counted only on the outbound tagged "fragment".
 */
package su.quaretec.proxyutility.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.lang.ref.SoftReference
import java.util.concurrent.CancellationException
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.extension.registerReceiverCompat
import su.quaretec.proxyutility.extension.stopForegroundCompat
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.SettingsUtils
import su.quaretec.proxyutility.util.enums.StatisticsType

/**
 * Runs the anti-filter core: a local SOCKS proxy (SettingsUtils.getSocksPort) whose connections
 * leave fragmented (extras packets, length, interval), resolving hosts by the "dnsMapping" extra
 * first, so that a blocked subscription can be fetched. Tells the screen 14 once running, else 15.
 */
class XRayAntiFilterService : Service(), ServiceControl {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = XRayAntiFilterServiceManager
        // The manager holds the service softly, so other code can reach it without keeping it
        // alive.
        manager.serviceRef = SoftReference(this)
        manager.notificationManager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android O; on older systems the channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.notificationManager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(2, NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(getString(R.string.app_name)).setPriority(NotificationCompat.PRIORITY_MIN).build())

        // Each value is null when the intent or its extra is missing, and goes into the config
        // unchanged as the outbound's fragment settings.
        manager.fragmentSettings.packets = intent?.getStringExtra("packets")
        manager.fragmentSettings.length = intent?.getStringExtra("length")
        manager.fragmentSettings.interval = intent?.getStringExtra("interval")
        // A missing or non-map extra gives null, which orEmpty below turns into an empty hosts
        // table.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val dnsMapping = intent?.getSerializableExtra("dnsMapping") as? Map<String, String>
        // One loopback SOCKS inbound with no auth and with UDP; one "freedom" outbound that
        // resolves names to IPs itself, first through the hosts table; log level "none" unless a
        // level is stored.
        val config = mapOf(
            "log" to mapOf("loglevel" to (manager.settingsStorage.value.decodeString("pref_core_loglevel") ?: "none")),
            "dns" to mapOf("hosts" to dnsMapping.orEmpty()),
            "inbounds" to listOf(mapOf("tag" to "socks", "protocol" to "socks", "listen" to "127.0.0.1",
                "port" to SettingsUtils.getSocksPort(), "settings" to mapOf("auth" to "noauth", "udp" to true))),
            "outbounds" to listOf(mapOf("tag" to "fragment", "protocol" to "freedom",
                "settings" to mapOf("domainStrategy" to "UseIP", "fragment" to manager.fragmentSettings))),
        )
        // The receiver is registered before the core starts, so stopService always has a receiver
        // to remove.
        registerReceiverCompat(manager.receiveMessageHandler, IntentFilter(MessageUtil.ACTION_SERVICE))
        try {
            // Start errors are dropped here, except interruption and cancellation; the outcome is
            // read from isRunning below.
            manager.xrayPoint.coreStartLoop(Gson().toJson(config))
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }
        // On failure, stopService sends the 15 reply.
        if (manager.xrayPoint.isRunning) MessageUtil.sendToUi(this, 14, getTrafficStats()) else stopService()
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun getService(): Service = this

    /** Not a VPN: nothing to set up once the core runs. */
    override fun startService(serverConfig: ServerConfig?) {}

    override fun stopService() {
        XRayAntiFilterServiceManager.stopXrayPoint()
        try {
            unregisterReceiver(XRayAntiFilterServiceManager.receiveMessageHandler)
        } catch (e: IllegalArgumentException) {
            // not registered (stopped twice)
        }
        MessageUtil.sendToUi(this, 15, "")
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * The "fragment" outbound's counters for every StatisticsType value, added together.
     */
    override fun getTrafficStats(): Long = StatisticsType.entries.sumOf {
        XRayAntiFilterServiceManager.xrayPoint.queryStats("fragment", it.coreValue)
    }

    /**
     * Nothing to protect: without a VPN the core's sockets cannot loop back into it.
     */
    override fun protectSocket(fd: Int): Boolean = true

    private companion object {
        const val CHANNEL_ID = "HAPP_M_CH_ID"
    }
}
