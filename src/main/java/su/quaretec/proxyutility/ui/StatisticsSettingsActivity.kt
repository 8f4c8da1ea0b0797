/*
 * Shows connection statistics for the proxy core: the start time, a running connect-time clock,
 * average proxy bandwidth, and proxy and direct data usage in each direction. onCreate inflates
 * the layout by hand, checks every view id, builds the binding from the views it finds and
 * registers statsListener with the application's CoreInfoRepository. Each statistics object the
 * repository sends is stored in statsHolder and pushed through updateStatistics, which fills all
 * fields and resets connectTime. Between those updates ConnectTimeTimer, posted on the root view,
 * adds one second per second to the shown clock. The listener is registered only after binding is
 * assigned, and onDestroy removes it and cancels the timer.
 */
package su.quaretec.proxyutility.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import androidx.viewbinding.ViewBindings
import java.util.Locale
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.StatisticsData
import su.quaretec.proxyutility.databinding.ActivityStatisticsSettingsBinding
import su.quaretec.proxyutility.extension.formatBytes
import su.quaretec.proxyutility.extension.toSpeedString
import su.quaretec.proxyutility.interfaces.CoreStatisticsSendListener
import su.quaretec.proxyutility.util.CoreInfoRepository
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType
import su.quaretec.proxyutility.util.formatTimestamp

class StatisticsSettingsActivity : BaseActivity() {
    companion object {
        const val DEFAULT_VALUE = 0;
    }

    /**
     * The latest statistics from the core, null until the first one arrives.
     */
    var statsHolder: StatisticsData? = null

    /**
     * Assigned in onCreate only when every looked-up view exists; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityStatisticsSettingsBinding

    /**
     * Held as a single instance in a val so that the same object can be found by contains and
     * removed in onDestroy.
     */
    val statsListener = CoreStatisticsSendListener {
        statsHolder = it
        updateStatistics()
    }

    /**
     * Non-null only while a positive connect time is shown; updateConnectTime creates and starts
     * it once, and drops it when the time falls to zero or below.
     */
    var connectTimeTimer: ConnectTimeTimer? = null

    /**
     * Seconds currently shown as connect time; the timer adds one to this value, and each
     * statistics update overwrites it with the value from the core.
     */
    var connectTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated with no parent, so no container applies layout params to the root; the root is
        // later cast to LinearLayout.
        val view: View = layoutInflater.inflate(R.layout.activity_statistics_settings, null, false)

        // Every view of the layout is looked up; the first missing one ends in the exception below.
        var id = R.id.cl_bandwidth
        // Inside run, return@run leaves the block early and falls through to the throw, with id
        // still holding the view that was not found. Several views are only checked for presence
        // and are not passed to the binding. A view of the wrong class fails its cast with a
        // ClassCastException rather than giving null.
        run {
            if ((ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout?) == null) return@run
            id = R.id.cl_bandwidth_download
            val clBandwidthDownload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_bandwidth_upload
            val clBandwidthUpload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_connect_time
            val clConnectTime = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_direct_data_usage
            if ((ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout?) == null) return@run
            id = R.id.cl_direct_data_usage_download
            val clDirectDataUsageDownload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_direct_data_usage_upload
            val clDirectDataUsageUpload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_main
            if ((ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout?) == null) return@run
            id = R.id.cl_proxy_data_usage
            if ((ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout?) == null) return@run
            id = R.id.cl_proxy_data_usage_download
            val clProxyDataUsageDownload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_proxy_data_usage_upload
            val clProxyDataUsageUpload = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.cl_server
            if ((ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout?) == null) return@run
            id = R.id.cl_start_time
            val clStartTime = ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = R.id.divider_bandwidth_download
            if (ViewBindings.findChildViewById<View>(view, id) == null) return@run
            id = R.id.divider_direct_data_usage_download
            if (ViewBindings.findChildViewById<View>(view, id) == null) return@run
            id = R.id.divider_proxy_data_usage_download
            if (ViewBindings.findChildViewById<View>(view, id) == null) return@run
            id = R.id.divider_start_time
            if (ViewBindings.findChildViewById<View>(view, id) == null) return@run
            id = R.id.title_bandwidth
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.title_direct_data_usage
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.title_proxy_data_usage
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.title_server
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.toolbar
            val toolbar = ViewBindings.findChildViewById<View>(view, id) as Toolbar? ?: return@run
            id = R.id.tv_bandwidth_download
            val tvBandwidthDownload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_bandwidth_download_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_bandwidth_upload
            val tvBandwidthUpload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_bandwidth_upload_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_connect_time
            val tvConnectTime = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_connect_time_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_direct_data_usage_download
            val tvDirectDataUsageDownload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_direct_data_usage_download_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_direct_data_usage_upload
            val tvDirectDataUsageUpload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_direct_data_usage_upload_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_proxy_data_usage_download
            val tvProxyDataUsageDownload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_proxy_data_usage_download_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_proxy_data_usage_upload
            val tvProxyDataUsageUpload = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_proxy_data_usage_upload_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run
            id = R.id.tv_start_time
            val tvStartTime = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = R.id.tv_start_time_text
            if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) == null) return@run

            // The layout's root must be a LinearLayout, or this cast throws.
            val root = view as LinearLayout
            binding = ActivityStatisticsSettingsBinding(
                root,
                clBandwidthDownload, clBandwidthUpload, clConnectTime, clDirectDataUsageDownload,
                clDirectDataUsageUpload, clProxyDataUsageDownload, clProxyDataUsageUpload, clStartTime,
                toolbar, tvBandwidthDownload, tvBandwidthUpload, tvConnectTime, tvDirectDataUsageDownload,
                tvDirectDataUsageUpload, tvProxyDataUsageDownload, tvProxyDataUsageUpload, tvStartTime
            )
            setContentView(root)

            setBarsParams(binding.root)

            setSupportActionBar(binding.toolbar)

            title = getString(R.string.title_statistics)

            // The eight rows become focusable in touch mode only when the language is
            // right-to-left; otherwise they are set to false.
            val isRtl = Utils.isRtlLanguage()
            binding.clStartTime.isFocusableInTouchMode = isRtl
            binding.clConnectTime.isFocusableInTouchMode = isRtl
            binding.clBandwidthDownload.isFocusableInTouchMode = isRtl
            binding.clBandwidthUpload.isFocusableInTouchMode = isRtl
            binding.clProxyDataUsageDownload.isFocusableInTouchMode = isRtl
            binding.clProxyDataUsageUpload.isFocusableInTouchMode = isRtl
            binding.clDirectDataUsageDownload.isFocusableInTouchMode = isRtl
            binding.clDirectDataUsageUpload.isFocusableInTouchMode = isRtl

            // On a newly created activity statsHolder is still null, so this returns at once; the
            // fields are filled when the first statistics arrive through the listener.
            updateStatistics()

            val monitor: CoreInfoRepository = HappApplication.instance.coreInfoRepository
            val listeners = monitor.listeners
            // The contains check keeps the listener from being added twice to the repository's
            // list.
            if (!listeners.contains(statsListener)) {
                listeners.add(statsListener)
            }
            return
        }

        // Reached only when a lookup gave null; getResourceName turns the id into its resource
        // name for the message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * The listener is removed so the repository stops calling into this activity, and the timer's
     * pending callback is removed so it cannot touch the views after destruction.
     */
    override fun onDestroy() {
        val monitor: CoreInfoRepository = HappApplication.instance.coreInfoRepository
        monitor.listeners.remove(statsListener)
        connectTimeTimer?.cancel()

        super.onDestroy()
    }

    override fun getToolbar(): Toolbar = binding.toolbar

    /**
     * Default focus goes to the start-time row.
     */
    override fun requestDefaultFocus(): Boolean = binding.clStartTime.requestFocus()

    /**
     * Shows secs as a clock and keeps the timer in step: a positive value starts a timer if none
     * runs, and zero or a negative value cancels it. A running timer is not restarted, so calls
     * from statistics updates only correct the value it counts from.
     */
    fun updateConnectTime(secs: Long) {
        connectTime = secs
        binding.tvConnectTime.text = formatConnectTime(secs)

        if (secs > 0L) {
            if (connectTimeTimer == null) {
                connectTimeTimer = ConnectTimeTimer()
                connectTimeTimer?.start()
            }
        } else {
            connectTimeTimer?.cancel()
            connectTimeTimer = null
        }
    }

    /**
     * Reads everything from statsHolder and returns without change when no statistics have
     * arrived. currentTime is used as the time connected in milliseconds: it gives the elapsed
     * seconds for bandwidth, the start time and the connect clock.
     */
    fun updateStatistics() {
        val stats = statsHolder ?: return
        val elapsedSeconds = stats.currentTime / 1000
        val bandwidthTotals = stats.dataAll
        val connectedTime = stats.currentTime
        val dataUsage = stats.dataAll

        val now = System.currentTimeMillis()
        // The start time is worked back from now: a connectedTime of 90000 gives a start 90
        // seconds ago, and the connect clock shows 00:01:30.
        val startTime = now - connectedTime

        // A time connected of zero leaves the start time blank instead of showing the current
        // moment.
        if (connectedTime == 0L) {
            binding.tvStartTime.text = ""
        } else {
            binding.tvStartTime.text = startTime.formatTimestamp()
        }

        // Milliseconds become whole seconds by division, so 1999 ms gives 1.
        updateConnectTime(connectedTime / 1000)

        // Average bandwidth: proxied total divided by the elapsed count, 0 when nothing has elapsed.
        bandwidthTotals[TrafficType.PROXY]?.get(StatisticsType.DOWNLOAD)?.let { total ->
            val divisor = elapsedSeconds.takeIf { it > 0L }
            // Example: a proxied download total of 6000000 over 60 elapsed seconds passes 100000
            // to toSpeedString. If the map has no PROXY or DOWNLOAD entry, the row keeps its
            // earlier text.
            if (divisor != null) {
                binding.tvBandwidthDownload.text = (total / divisor).toSpeedString()
            } else {
                binding.tvBandwidthDownload.text = 0L.toSpeedString()
            }
        }

        // Same calculation for upload; a missing PROXY or UPLOAD entry leaves the previous text in
        // place.
        bandwidthTotals[TrafficType.PROXY]?.get(StatisticsType.UPLOAD)?.let { total ->
            val divisor = elapsedSeconds.takeIf { it > 0L }
            if (divisor != null) {
                binding.tvBandwidthUpload.text = (total / divisor).toSpeedString()
            } else {
                binding.tvBandwidthUpload.text = 0L.toSpeedString()
            }
        }

        // Data usage rows show the raw totals from dataAll, the same map the bandwidth rows
        // divide; a missing entry keeps the earlier text.
        dataUsage[TrafficType.PROXY]?.get(StatisticsType.DOWNLOAD)?.let {
            binding.tvProxyDataUsageDownload.text = it.formatBytes()
        }

        dataUsage[TrafficType.PROXY]?.get(StatisticsType.UPLOAD)?.let {
            binding.tvProxyDataUsageUpload.text = it.formatBytes()
        }

        // Direct traffic is shown only as totals; no bandwidth is computed for it.
        dataUsage[TrafficType.DIRECT]?.get(StatisticsType.DOWNLOAD)?.let {
            binding.tvDirectDataUsageDownload.text = it.formatBytes()
        }

        dataUsage[TrafficType.DIRECT]?.get(StatisticsType.UPLOAD)?.let {
            binding.tvDirectDataUsageUpload.text = it.formatBytes()
        }
    }

    /**
     * Hours are not wrapped at 24: 3725 gives 01:02:05 and 90000 gives 25:00:00. Locale.US keeps
     * the digits ASCII whatever the device language.
     */
    private fun formatConnectTime(secs: Long): String =
        String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)

    /** Adds a second to the shown connect time every second, between two statistics updates. */
    inner class ConnectTimeTimer : Runnable {
        // Posts this runnable on the root view's message queue to run once after 1000 ms.
        fun start() = binding.root.postDelayed(this, 1000)

        // Removes any pending run of this runnable from the root view's queue.
        fun cancel() = binding.root.removeCallbacks(this)

        // Each tick adds one second through updateConnectTime, which keeps the timer because the
        // value stays positive. Ticks are posted 1000 ms after the previous one ran, so small
        // delays add up until the next statistics update resets the value.
        override fun run() {
            updateConnectTime(connectTime + 1)
            // Posting again here is what keeps the clock running; it stops only through cancel.
            start()
        }
    }
}
