/*
 * Runs the xray core through one shared XRayPoint and keeps the foreground service, notification
 * and statistics in step with it. initialize must come first: it stores the soft reference to the
 * service control and prepares the core environment. startXrayService picks the VPN or proxy-only
 * service and starts it, and that service then calls startXray. startXray builds the config, shows
 * the notification and registers the receiver, then starts the core either at once or after ping
 * replies arrive as key-81 broadcasts. stopXray undoes these steps, and most state lives in the
 * object's fields shared by every path.
 */
package su.quaretec.proxyutility.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.CountDownTimer
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import go.Seq
import java.io.Serializable
import java.lang.ref.SoftReference
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import libxray.Libxray
import libxray.XRayPoint
import libxray.XRayVPNServiceSupportsSet
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.StatisticsData
import su.quaretec.proxyutility.dto.ResolveForPingData
import su.quaretec.proxyutility.dto.ResolveForPingResultData
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.StatisticsDataForSend
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.registerReceiverCompat
import su.quaretec.proxyutility.extension.stopForegroundCompat
import su.quaretec.proxyutility.extension.toSpeedString
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.interfaces.CoreStatisticsSendListener
import su.quaretec.proxyutility.ui.MainActivity
import su.quaretec.proxyutility.util.CoreInfoRepository
import su.quaretec.proxyutility.util.DnsResolverUtil
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.RouteSettingsRepository
import su.quaretec.proxyutility.util.SettingsUtils
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.XRayConfigUtil
import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType
import su.quaretec.proxyutility.util.enums.XRayLogType

object XRayServiceManager {


    // ===================== Services =====================
    private val xrayPoint: XRayPoint = Libxray.newXRayPoint(XRayCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    /**
     * Every method reaches the service through this soft reference and returns early once it is
     * cleared, so nothing here keeps the service alive.
     */
    var controlRef: SoftReference<ServiceControl>? = null
    /**
     * Set by startXrayService. It is read later by the core's setup callback and used as the
     * notification title.
     */
    private var selectedServer: ServerConfig? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Launches move their work
     * off the main thread to IO or Default.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ===================== Statistic =====================
    private var statisticsTimer: CountDownTimer? = null
    /**
     * Registered in coreInfoRepository only after the core starts. It rewrites the foreground
     * notification with per-second speeds on each statistics round.
     */
    private val statisticsListener = object : CoreStatisticsSendListener {
        override fun onStatisticsReceived(data: StatisticsData) {
            val passedTime = data.passedTime
            val stringBuilder = StringBuilder()

            // Bytes are divided by seconds. For example, 30000 uploaded bytes over a passedTime of
            // 3000 gives 30000 / 3.0 = 10000 per second.
            val proxy_upload = data.dataPassed[TrafficType.PROXY]?.get(StatisticsType.UPLOAD)
            val proxy_download = data.dataPassed[TrafficType.PROXY]?.get(StatisticsType.DOWNLOAD)
            // A line is written only when both directions are present, so a traffic type missing
            // either counter is left out of the text.
            if (proxy_upload != null && proxy_download != null) {
                appendTrafficStats(
                    stringBuilder,
                    TrafficType.PROXY.coreValue,
                    (proxy_upload / (passedTime / 1000.0)).toLong(),
                    (proxy_download / (passedTime / 1000.0)).toLong()
                )
            }

            val direct_upload = data.dataPassed[TrafficType.DIRECT]?.get(StatisticsType.UPLOAD)
            val direct_download = data.dataPassed[TrafficType.DIRECT]?.get(StatisticsType.DOWNLOAD)
            if (direct_upload != null && direct_download != null) {
                appendTrafficStats(
                    stringBuilder,
                    TrafficType.DIRECT.coreValue,
                    (direct_upload / (passedTime / 1000.0)).toLong(),
                    (direct_download / (passedTime / 1000.0)).toLong()
                )
            }

            val currentStatusTitle = stringBuilder.toString()
            // The builder exists only between showForegroundNotification and
            // stopForegroundNotification, so no update is posted after the core stops. Id 1
            // matches startForeground, so the foreground notification is replaced rather than
            // duplicated.
            if (currentStatusTitle.isNotEmpty() && notificationBuilder != null) {
                notificationBuilder?.setSmallIcon(R.drawable.ic_stat_name)
                val style = NotificationCompat.BigTextStyle()
                style.bigText(currentStatusTitle)
                notificationBuilder?.setStyle(style)
                notificationBuilder?.setContentText(currentStatusTitle)
                val notificationManager = getNotificationManager()
                notificationManager?.notify(1, notificationBuilder?.build())
            }
        }
    }

    // ===================== Notification =====================

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    // ===================== Settings =====================
    private val mainStore by lazy { MmkvManager.mainStorage }
    private val settingsStore by lazy { MmkvManager.settingsStorage }
    private val subscriptionStore by lazy { MmkvManager.subStorage }
    private val coreInfoRepository by lazy { HappApplication.instance.coreInfoRepository }
    private val routeRepository by lazy { RouteSettingsRepository }

    // В целом, нужна так как вначале клиент пингует адреса, а только потов уже отвечает
    private var pingResultCallback: (String, String?) -> Unit = { _, _ -> }

    // ===================== Delayed DNS Ping =====================
    private var pendingConfig: String? = null
    private var pendingPingCount: Int = 0

    /**
     * Writes a traffic line: a name cut to 6 characters, tab padding, then upload and download speeds.
     */
    private fun appendTrafficStats(builder: StringBuilder, name: String, upload: Long, download: Long) {
        // Names longer than 6 characters are cut. For example, a 9-character name keeps its first
        // 6.
        val shortName = name.substring(0, min(name.length, 6))
        builder.append(shortName)
        // The padding depends on the cut name's length: 6 or 5 characters give one tab, 4 or 3
        // give two, 2 or 1 give three, and an empty name gives four.
        for (position in shortName.length..6 step 2) {
            builder.append("\t")
        }
        builder.append("\u2022  " + upload.toSpeedString() + "\u2191  " + download.toSpeedString() + "\u2193\n")
    }

    /**
     * Must run before startXray or stopXray, because both read the service only through the
     * reference stored here.
     */
    fun initialize(ref: SoftReference<ServiceControl>) {
        controlRef = ref
        // Gives the native bindings the application context, which is null if the service is
        // already gone.
        Seq.setContext(controlRef?.get()?.getService()?.applicationContext)
        var env = Utils.userAssetPath(controlRef?.get()?.getService())

        routeRepository.load()
        val settings = routeRepository.cache?.settings
        // The profile's geo files folder replaces the default user asset path only when both the
        // geoip and geosite files of the profile were downloaded.
        if (settings != null && settings.geoipUpdated !== null && settings.geositeUpdated !== null) {
            env = settings.geoFilesPath
        }

        // The core environment gets either the default asset path or the profile's geo folder,
        // together with the key from Utils.
        Libxray.initXEnv(env, Utils.getXEnvKey())
    }


    /**
     * Registered in startXray and unregistered in stopXray. It dispatches on the int extra "key".
     * Screen broadcasts carry no key, read as 0, which matches no branch.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val serviceCtx = controlRef?.get()?.getService()
            val serviceControl = controlRef?.get()
            // Both come from the same soft reference. If it has been cleared, the message is
            // dropped.
            if (serviceCtx == null || serviceControl == null) return
            when (intent?.getIntExtra("key", 0)) {
                // A status query: a running core answers 11 with traffic stats, otherwise it
                // answers 12 with an empty payload.
                1 -> {
                    if (xrayPoint.isRunning) {
                        MessageUtil.sendToUi(
                            serviceCtx,
                            11,
                            serviceControl.getTrafficStats()
                        )
                    } else {
                        MessageUtil.sendToUi(
                            serviceCtx,
                            12,
                            ""
                        )
                    }
                }

                2 -> {
                    // nothing to do
                }

                3 -> {
                    // nothing to do
                }

                // The notification's stop action sends this key, so tapping it ends the service.
                4 -> {
                    serviceControl.stopService()
                }

                // A delay test runs on the IO dispatcher. It uses the URL stored under
                // "pref_delay_test_url" when that value is non-empty, and the fixed default
                // otherwise.
                6 -> {
                    coroutineScope.launchSafely(
                        Dispatchers.IO
                    ) {
                        val service = controlRef?.get()?.getService() ?: return@launchSafely
                        var time = -1L
                        var errorStr = ""

                        if (xrayPoint.isRunning) {
                            try {
                                val url = Utils.settingsStorage()
                                    .decodeString("pref_delay_test_url")
                                    .takeIf { !it.isNullOrEmpty() }
                                        ?: "https://www.gstatic.com/generate_204"

                                time = xrayPoint.measureDelay(url)
                            } catch (e: Throwable) {
                                // Interruption and cancellation are rethrown so coroutine
                                // cancellation still propagates. Every other failure becomes an
                                // error result.
                                if (e is InterruptedException || e is CancellationException) throw e
                                time = -1L
                                // Only the text after the first `":` is kept. For example,
                                // {"error":"timeout"} gives "timeout"}. If the marker is absent,
                                // the whole message is kept.
                                errorStr = e.message?.substringAfter("\":") ?: "empty message"
                            }
                        }

                        // A time of -1 is sent as Error. This covers a stopped core, which sends
                        // an empty error text, and a -1 returned by measureDelay itself.
                        val result =
                            if (time == -1L) ServiceResult.Error(
                                errorStr

                            ) else ServiceResult.PingTime(
                                time

                            )
                        MessageUtil.sendToUi(
                            service,
                            61,
                            result
                        )
                    }
                }

                // A restart runs only if the core is running. The service is stopped, then
                // stopXray's callback starts it again silently. That callback runs only if
                // stopXray can still reach the service through controlRef.
                5 -> {
                    val coreCtx = ctx ?: return

                    coroutineScope.launchSafely(
                        Dispatchers.Default
                    ) {
                        if (xrayPoint.isRunning) {
                            controlRef?.get()?.stopService()
                            stopXray { startXrayService(coreCtx, true) }
                        }
                    }
                }

                // Result of an address ping started while resolving the server address
                81 -> {
                    // Each reply to a ping sent during address resolution uses up one pending
                    // request. For example, with 3 requests sent, replies with delays 0 and 0
                    // leave 1 pending and nothing happens. A third reply with delay 120 starts the
                    // core with that reply's config.
                    pendingPingCount--
                    val resolveResultJSON = intent?.getStringExtra("content")
                    if (resolveResultJSON != null) {
                        try {
                            val result: ResolveForPingResultData =
                                Gson().fromJson(resolveResultJSON, ResolveForPingResultData::class.java)
                            // The first reply with a positive delay wins. Its config already
                            // points the proxy outbound at the pinged IP. Setting the count to 0
                            // marks the wait as over.
                            if (result.delay > 0) {
                                MessageUtil.sendToTestService(serviceCtx, 82, "")
                                pingResultCallback(result.config, result.address)
                                pendingPingCount = 0
                            } else if (pendingPingCount <= 0) {
                                // Once every request has failed, the core starts with the
                                // unresolved config kept in pendingConfig.
                                pendingConfig?.let { pingResultCallback(it, null) }
                            }
                        } catch (e: Throwable) {
                            if (e is InterruptedException || e is CancellationException) throw e
                            if (pendingPingCount <= 0) {
                                pendingConfig?.let { pingResultCallback(it, null) }
                            }
                        }
                    } else {
                        if (pendingPingCount <= 0) {
                            pendingConfig?.let { pingResultCallback(it, null) }
                        }
                    }
                }

            }
        }
    }




    /**
     * Shows a toast unless silent, loads the selected server and sets the log level. It then
     * starts the VPN service for mode "VPN" or a missing mode, and the proxy-only service for any
     * other value. Only the VPN intent carries the silent extra.
     */
    fun startXrayService(ctx: Context, silent: Boolean) {

        if (!silent) {
            if (settingsStore?.decodeBool("pref_proxy_sharing_enabled") == true) {
                ctx.toast(
                    R.string.toast_warning_pref_proxysharing_short
                )
            } else {
                ctx.toast(
                    R.string.toast_services_start
                )
            }
        }

        val selected = mainStore?.decodeString("SELECTED_SERVER")
        if (selected == null) return

        val server = MmkvManager.decodeServerConfig(selected)
        if (server == null) return

        // A no-op callback here means a late key-81 reply arriving before startXray replaces it
        // cannot start the core. The pending count is also cleared.
        pingResultCallback = { _, _ -> }
        pendingPingCount = 0

        selectedServer = server

        val subItem = subscriptionStore
            ?.decodeString(server.subscriptionId)
                ?.let {
                    if (it.isBlank()) null else Gson().fromJson(it, SubscriptionItem::class.java)
                }

        // The log level is NONE only when the server's subscription sets noLogs. A missing or
        // blank subscription gives DEBUG.
        settingsStore
            ?.encode(
                "pref_core_loglevel",
                if (subItem?.noLogs == true) XRayLogType.NONE.format else XRayLogType.DEBUG.format
            )


        val mode = settingsStore?.decodeString("pref_mode") ?: "VPN"
        val intent = when (mode) {
            "VPN" -> {
                Intent(ctx.applicationContext, XRayVpnService::class.java)
                    .putExtra("silent", silent)
            }

            else -> Intent(ctx.applicationContext, XRayProxyOnlyService::class.java)
        }

        // startForegroundService is used on API 26 and newer. The started service then needs
        // startForeground, which showForegroundNotification calls.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
    }

    /**
     * Starts the xray service based on the selected server
     */
    fun startXray(silent: Boolean) {

        val serviceCtx = controlRef?.get()?.getService()
        val serviceControl = controlRef?.get()

        if (serviceCtx == null || serviceControl == null) return
        val selected = mainStore?.decodeString("SELECTED_SERVER") ?: return
        val server = MmkvManager.decodeServerConfig(selected) ?: return
        // The notification is shown before the running check, so startForeground runs on every
        // path. If the core is already running, it is taken down again right away.
        showForegroundNotification()

        if (xrayPoint.isRunning) {
            stopForegroundNotification()
            return
        }

        val subItem = subscriptionStore
            ?.decodeString(server.subscriptionId)
                ?.let {
                    if (it.isBlank()) null else Gson().fromJson(it, SubscriptionItem::class.java)
                }


        // A custom config is requested when the global custom setting is on or when the server
        // carries its own customConfig. The result gives a success flag and the config json.
        val success = XRayConfigUtil.getXrayConfig(
            serviceCtx,
            selected,
            SettingsUtils.isCustomConfigEnabled() || server.customConfig != null
        )

        // Without a config nothing runs: the service stops as after a failed core start.
        if (!success.success) {
            serviceControl.stopService()
            return
        }

        try {
            // Besides service messages, the receiver also hears screen on, screen off and
            // user-present broadcasts. A failed registration is swallowed, and the start goes on.
            val mFilter = IntentFilter(MessageUtil.ACTION_SERVICE)
            mFilter.addAction(Intent.ACTION_SCREEN_ON)
            mFilter.addAction(Intent.ACTION_SCREEN_OFF)
            mFilter.addAction(Intent.ACTION_USER_PRESENT)
            serviceCtx.registerReceiverCompat(receiveHandler, mFilter)
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }

        // Every start path ends here, so the core runs once the callback is called. The address
        // argument is ignored; only the config string reaches coreStartLoop. Statistics start only
        // after the core starts without error.
        pingResultCallback = { config, _ ->
            val error = try {
                xrayPoint.coreStartLoop(config)
                null
            } catch (e: Throwable) {
                if (e is InterruptedException || e is CancellationException) throw e
                e.message ?: e.toString()
            }
            if (error == null) {
                coreInfoRepository.listeners.add(statisticsListener)
                startStatistics()
                MessageUtil.sendToUi(serviceCtx, 31, "")
            } else {
                // The core's error text goes to the screen; the service does not stay up without it.
                MessageUtil.sendToUi(serviceCtx, 32, error)
                serviceControl.stopService()
            }
        }


        // Address resolution runs only when the config needs it and the subscription sets
        // resolveAddress. Otherwise the core starts at once with the built config.
        if (XRayConfigUtil.needsAddressResolve(selected) &&
            (subItem?.resolveAddress == true)
        ) {
            // The field keeps the unresolved config as the fallback for the key-81 branch. The
            // local of the same name below is what the ping configs are built from.
            pendingConfig = success.json

            val serverAddress = server.getProxyOutbound()?.getServerAddress()
            if (serverAddress != null) {

                val pendingConfig = success.json
                // The count becomes the number of ping requests sent. A missing resolver, or any
                // failure during lookup or sending, gives 0.
                pendingPingCount = try {
                    val resolver = DnsResolverUtil.createDnsOverHttps()
                    if (resolver != null) {

                        // This 82 goes to the test service before any lookup. The key-81 branch
                        // sends it again when a ping succeeds.
                        MessageUtil.sendToTestService(
                            serviceCtx,
                            82,
                            ""
                        )
                        serviceCtx.let { ctx ->
                            var count = 0

                            // The lookup goes through the DNS-over-HTTPS resolver from
                            // DnsResolverUtil. If it throws, the outer catch sets the count to 0,
                            // so the unresolved config is used.
                            val resolvedIps = resolver.lookup(serverAddress)
                            if (Utils.isLogEnabled()) {
                                val resolvedIpsJoined = resolvedIps
                                    .map { it.hostAddress }

                                resolvedIpsJoined.toString()
                            }

                            // With no IP, nothing is sent and the unresolved config starts. With
                            // one IP, a ready reply is posted to this service as message 81. Its
                            // delay of 10 is above zero, so when it reaches the key-81 branch the
                            // core starts with the rewritten config.
                            if (resolvedIps.size < 2) {
                                 resolvedIps.firstOrNull()?.hostAddress?.let { ip ->
                                    val config = Gson().fromJson(pendingConfig, XRayConfig::class.java).apply {
                                        outbounds.forEach {
                                            if (it.tag == "proxy") it.setServerAddress(ip)
                                        }
                                    }

                                    val pingTestRequest = Gson().toJson(ResolveForPingResultData(10, ip, config.toJsonString()))
                                    MessageUtil.sendToService(
                                        ctx,
                                        81,
                                        pingTestRequest
                                    )
                                    count++
                                }
                            } else {
                                // With two or more IPs, each gets its own copy of the config with
                                // the "proxy" outbound set to that IP, sent as message 8 to the
                                // test service. IPs without a host address, or whose copy fails,
                                // are skipped and not counted.
                                resolvedIps.forEach { address ->
                                    val ip = address.hostAddress ?: return@forEach
                                    try {
                                        val config = Gson().fromJson(pendingConfig, XRayConfig::class.java).apply {
                                            outbounds.forEach {
                                                if (it.tag == "proxy") it.setServerAddress(ip)
                                            }
                                        }

                                        val pingTestRequest = Gson().toJson(ResolveForPingData(ip, config.toJsonString()))

                                        MessageUtil.sendToTestService(
                                            ctx,
                                            8,
                                            pingTestRequest
                                        )
                                        count++
                                    } catch (e: Throwable) {
                                        if (e is InterruptedException || e is CancellationException) throw e
                                    }
                                }
                            }
                            count
                        }
                    } else {
                        0
                    }
                } catch (e: Throwable) {
                    if (e is InterruptedException || e is CancellationException) throw e
                    0
                }

                // With no request sent, the core starts now with the unresolved config. Otherwise
                // the start waits for key-81 replies.
                if (pendingPingCount <= 0) pingResultCallback(success.json, null)
            }
        } else {
            pingResultCallback(success.json, null)
        }
    }

    /**
     * Stops the xray service
     */
    fun stopXray(onCompleted: () -> Unit) {
        // Statistics stop before the service check. If the service is gone, the timer and listener
        // are still cleared, but onCompleted is never called.
        statisticsTimer?.cancel()
        statisticsTimer = null
        HappApplication.instance.coreInfoRepository.trafficTotals = CoreInfoRepository.defaultTotals()
        HappApplication.instance.coreInfoRepository.listeners.remove(statisticsListener)

        val context = controlRef?.get()?.getService() ?: return

        if (xrayPoint.isRunning) {
            // The core stop is launched without being awaited. The 41 message, the notification
            // removal and onCompleted can therefore run before the core has actually stopped.
            coroutineScope.launchSafely(
                Dispatchers.Default
            ) {
                try {
                    xrayPoint.coreStopLoop()
                } catch (e: Throwable) {
                    if (e is InterruptedException || e is CancellationException) throw e
                }
            }
        }

        MessageUtil.sendToUi(
            context,
            41,
            ""
        )

        stopForegroundNotification()

        try {
            // If the receiver was never registered, unregistering throws. That error is swallowed,
            // so onCompleted is still reached.
            context.unregisterReceiver(receiveHandler)
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }

        onCompleted()
    }

    /**
     * Because this is one shared instance, the receiver that startXray registers is the same
     * object that stopXray unregisters.
     */
    private val receiveHandler = ReceiveMessageHandler()

    /**
     * Callbacks from the core into the service control. Setup and shutdown return 0 for success
     * and -1 when the control is gone or the call throws.
     */
    private class XRayCallback : XRayVPNServiceSupportsSet {
        override fun onEmitStatus(status: Long, message: String?): Long {
            return 0
        }

        override fun protect(fd: Long): Boolean {
            controlRef?.get()?.let {
                // The core's Long descriptor is narrowed to Int for the service. When the control
                // is gone, true is returned without protecting anything.
                return it.protectSocket(fd.toInt())
            }
            return true
        }

        override fun prepare(): Long {
            return 0
        }

        override fun setup(s: String): Long {
            val control = controlRef?.get() ?: return -1
            return try {
                // With no selected server nothing is started, yet 0 is still returned.
                selectedServer?.let {
                    control.startService(it)
                }
                0
            } catch (e: Throwable) {
                if (e is InterruptedException || e is CancellationException) throw e
                -1
            }
        }

        override fun shutdown(): Long {
            val control = controlRef?.get() ?: return -1
            return try {
                control.stopService()
                0
            } catch (e: Throwable) {
                if (e is InterruptedException || e is CancellationException) throw e
                -1
            }
        }
    }

    /**
     * Builds the ongoing notification and promotes the service to the foreground. Request codes 0
     * and 1 keep the two pending intents apart. FLAG_IMMUTABLE is added on API 23 and newer.
     */
    private fun showForegroundNotification() {
        val context = controlRef?.get()?.getService() ?: return
        val startMainIntent = Intent(context, MainActivity::class.java)
        val contentPendingIntent = PendingIntent.getActivity(
            context, 0, startMainIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // The broadcast is limited to this package and carries key 4, so the receiver stops the
        // service.
        val stopV2RayIntent = Intent(MessageUtil.ACTION_SERVICE)
            .setPackage("su.quaretec.proxyutility")
            .putExtra("key", 4)
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(context,
            1, stopV2RayIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // Channels exist only on API 26 and newer. On older versions the builder gets an empty id.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                ""
            }

        // PRIORITY_MIN together with setOnlyAlertOnce keeps the statistics updates from alerting
        // again on each refresh.
        val mBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(selectedServer?.remarks)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(
                R.drawable.ic_close_grey_800_24dp,
                context.getString(R.string.notification_action_stop_xray),
                stopV2RayPendingIntent
            )

        // Kept so statisticsListener can rebuild and repost this same notification.
        notificationBuilder = mBuilder

        try {
            // A failure to enter the foreground is swallowed, so the start continues.
            context.startForeground(
                1,
                mBuilder.build()
            )
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }

    }
    
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The channel id is fixed. Creating a channel that already exists under this id does not
        // duplicate it, so calling this on every start is fine.
        val channelId = "HAPP_M_CH_ID"
        val chan = NotificationChannel(channelId, HappApplication.context().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getNotificationManager()
        manager?.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Created lazily and then cached. It returns null until the service can be reached.
     */
    private fun getNotificationManager(): NotificationManager? {
        if (notificationManager == null) {
            val service = controlRef?.get()?.getService()
            if (service == null) return null
            notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager
    }

    /**
     * Clearing the builder stops statisticsListener from posting the notification again.
     */
    private fun stopForegroundNotification() {
        val service = controlRef?.get()?.getService()
        if (service == null) return;
        service.stopForegroundCompat()
        notificationBuilder = null;
    }

    fun startStatistics() {
        val service = controlRef?.get()?.getService()
        if (service == null) return;

        // lastTick starts at Long.MAX_VALUE so the first interval is measured from the timer's
        // start. With ticks near 0, 3000 and 6000 ms, passedTime is about 0, 3000 and 3000, and
        // the total elapsed time is about 0, 3000 and 6000.
        var lastTick = Long.MAX_VALUE
        // A duration of Long.MAX_VALUE with a 3000 ms interval makes this tick every 3 seconds for
        // as long as it is not cancelled.
        statisticsTimer = object : CountDownTimer(Long.MAX_VALUE, 3000) {
            override fun onTick(millisUntilFinished: Long) {
                val passedTime = lastTick - millisUntilFinished
                lastTick = millisUntilFinished

                try {
                    val newDataPassed = CoreInfoRepository.defaultTotals()
                    // Four counters, direct and proxy in each direction, are read from the core
                    // into fresh default totals.
                    newDataPassed[TrafficType.DIRECT]?.put(StatisticsType.DOWNLOAD, xrayPoint.queryStats(TrafficType.DIRECT.coreValue, StatisticsType.DOWNLOAD.coreValue))
                    newDataPassed[TrafficType.DIRECT]?.put(StatisticsType.UPLOAD, xrayPoint.queryStats(TrafficType.DIRECT.coreValue, StatisticsType.UPLOAD.coreValue))
                    newDataPassed[TrafficType.PROXY]?.put(StatisticsType.DOWNLOAD, xrayPoint.queryStats(TrafficType.PROXY.coreValue, StatisticsType.DOWNLOAD.coreValue))
                    newDataPassed[TrafficType.PROXY]?.put(StatisticsType.UPLOAD, xrayPoint.queryStats(TrafficType.PROXY.coreValue, StatisticsType.UPLOAD.coreValue))

                    val statisticsDataForSend = StatisticsDataForSend(passedTime, Long.MAX_VALUE - millisUntilFinished, newDataPassed)
                    val stringJSON = Gson().toJson(statisticsDataForSend)
                    // The same JSON goes to the repository's accumulation and to the UI as message
                    // 124. A failed query skips only this tick.
                    coreInfoRepository.accumulateStatistics(stringJSON)
                    MessageUtil.sendToUi(service, 124, stringJSON)
                } catch (e: Throwable) {
                    if (e is InterruptedException || e is CancellationException) throw e
                }

            }

            override fun onFinish() {
                // Timer ended, restart statistics
                startStatistics()
            }
        }
        statisticsTimer!!.start()
    }

    /**
     * Serializable so a result can travel to the UI in message 61. PingTime carries the measured
     * milliseconds, and Error carries the trimmed core message.
     */
    sealed interface ServiceResult : Serializable {

        data class PingTime(val timeMs: Long) : ServiceResult
        data class Error(val msg: String) : ServiceResult
    }


}
