package su.quaretec.proxyutility.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import java.util.Date
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.util.CoreInfoRepository

import unnamed.ActivityCallback
import unnamed.CommonUtils
import unnamed.ConnectTimeFormatter
import unnamed.ConnectTimeTimer
import unnamed.DisplayUtils
import unnamed.LayoutRes
import unnamed.OutboundType
import unnamed.StatisticsSettingsBinding
import unnamed.StatsStore
import unnamed.StatsStoreFactory
import unnamed.StringRes
import unnamed.SyncLazy
import unnamed.TimeFormat
import unnamed.TrafficDirection
import unnamed.TrafficStats
import unnamed.ViewIds
import unnamed.ViewLookup

class StatisticsSettingsActivity : BaseActivity() {
    companion object {
        const val DEFAULT_VALUE = 0;
    }

    /**
     * The store is built on first access. Its value is cast to StatsStore in updateStatistics.
     */
    val statsHolder: SyncLazy = CommonUtils.createLazy(StatsStoreFactory(1))

    lateinit var binding: StatisticsSettingsBinding

    val statsListener = ActivityCallback(1, this)

    var countDownTimer: ConnectTimeTimer? = null

    var connectTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view: View = layoutInflater.inflate(LayoutRes.activity_statistics_settings, null, false)

        // Every view of the layout is looked up; the first missing one ends in the exception below.
        var id = ViewIds.cl_bandwidth
        run {
            if ((ViewLookup.findChildViewById(view, id) as ConstraintLayout?) == null) return@run
            id = ViewIds.cl_bandwidth_download
            val clBandwidthDownload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_bandwidth_upload
            val clBandwidthUpload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_connect_time
            val clConnectTime = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_direct_data_usage
            if ((ViewLookup.findChildViewById(view, id) as ConstraintLayout?) == null) return@run
            id = ViewIds.cl_direct_data_usage_download
            val clDirectDataUsageDownload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_direct_data_usage_upload
            val clDirectDataUsageUpload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_main
            if ((ViewLookup.findChildViewById(view, id) as ConstraintLayout?) == null) return@run
            id = ViewIds.cl_proxy_data_usage
            if ((ViewLookup.findChildViewById(view, id) as ConstraintLayout?) == null) return@run
            id = ViewIds.cl_proxy_data_usage_download
            val clProxyDataUsageDownload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_proxy_data_usage_upload
            val clProxyDataUsageUpload = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.cl_server
            if ((ViewLookup.findChildViewById(view, id) as ConstraintLayout?) == null) return@run
            id = ViewIds.cl_start_time
            val clStartTime = ViewLookup.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = ViewIds.divider_bandwidth_download
            if (ViewLookup.findChildViewById(view, id) == null) return@run
            id = ViewIds.divider_direct_data_usage_download
            if (ViewLookup.findChildViewById(view, id) == null) return@run
            id = ViewIds.divider_proxy_data_usage_download
            if (ViewLookup.findChildViewById(view, id) == null) return@run
            id = ViewIds.divider_start_time
            if (ViewLookup.findChildViewById(view, id) == null) return@run
            id = ViewIds.title_bandwidth
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.title_direct_data_usage
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.title_proxy_data_usage
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.title_server
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.toolbar
            val toolbar = ViewLookup.findChildViewById(view, id) as Toolbar? ?: return@run
            id = ViewIds.tv_bandwidth_download
            val tvBandwidthDownload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_bandwidth_download_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_bandwidth_upload
            val tvBandwidthUpload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_bandwidth_upload_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_connect_time
            val tvConnectTime = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_connect_time_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_direct_data_usage_download
            val tvDirectDataUsageDownload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_direct_data_usage_download_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_direct_data_usage_upload
            val tvDirectDataUsageUpload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_direct_data_usage_upload_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_proxy_data_usage_download
            val tvProxyDataUsageDownload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_proxy_data_usage_download_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_proxy_data_usage_upload
            val tvProxyDataUsageUpload = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_proxy_data_usage_upload_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run
            id = ViewIds.tv_start_time
            val tvStartTime = ViewLookup.findChildViewById(view, id) as TextView? ?: return@run
            id = ViewIds.tv_start_time_text
            if ((ViewLookup.findChildViewById(view, id) as TextView?) == null) return@run

            // The inflated root must be a LinearLayout, or this cast throws ClassCastException
            // after every lookup has passed.
            val root = view as LinearLayout
            binding = StatisticsSettingsBinding(
                root,
                clBandwidthDownload, clBandwidthUpload, clConnectTime, clDirectDataUsageDownload,
                clDirectDataUsageUpload, clProxyDataUsageDownload, clProxyDataUsageUpload, clStartTime,
                toolbar, tvBandwidthDownload, tvBandwidthUpload, tvConnectTime, tvDirectDataUsageDownload,
                tvDirectDataUsageUpload, tvProxyDataUsageDownload, tvProxyDataUsageUpload, tvStartTime
            )
            setContentView(root)

            // This runs after setContentView so that the bar parameters apply to the root that is
            // actually attached.
            setBarsParams(binding.root)

            setSupportActionBar(binding.toolbar)

            title = getString(StringRes.title_statistics)

            // The rows can take focus in touch mode only under a right-to-left layout.
            val isRtl = DisplayUtils.isRtl(this)
            binding.clStartTime.isFocusableInTouchMode = isRtl
            binding.clConnectTime.isFocusableInTouchMode = isRtl
            binding.clBandwidthDownload.isFocusableInTouchMode = isRtl
            binding.clBandwidthUpload.isFocusableInTouchMode = isRtl
            binding.clProxyDataUsageDownload.isFocusableInTouchMode = isRtl
            binding.clProxyDataUsageUpload.isFocusableInTouchMode = isRtl
            binding.clDirectDataUsageDownload.isFocusableInTouchMode = isRtl
            binding.clDirectDataUsageUpload.isFocusableInTouchMode = isRtl

            // Values are filled once before the listener is added, so the screen shows current
            // figures without waiting for the first callback.
            updateStatistics()

            val monitor: CoreInfoRepository = HappApplication.instance.coreInfoRepository
            val listeners = monitor.listeners
            // The contains check keeps statsListener in the monitor's list at most once, so one
            // removal in onDestroy is enough to take it out.
            if (!listeners.contains(statsListener)) {
                listeners.add(statsListener)
            }
            return
        }

        // Reached only through a return@run, since the success path returns earlier. id still
        // holds the last id tried, so the message names the first missing view.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * The listener is built with this activity, so it is taken out of the monitor before the
     * activity is torn down. Otherwise the monitor keeps calling into a destroyed screen.
     */
    override fun onDestroy() {
        val monitor: CoreInfoRepository = HappApplication.instance.coreInfoRepository
        monitor.listeners.remove(statsListener)

        super.onDestroy()
    }

    /**
     * This throws UninitializedPropertyAccessException if called before onCreate has assigned
     * binding.
     */
    override fun toolbarView(): Toolbar = binding.toolbar

    /**
     * The start-time row takes the default focus. The result reports whether the request
     * succeeded.
     */
    override fun requestDefaultFocus(): Boolean = binding.clStartTime.requestFocus()

    /**
     * A positive value starts a timer only when none is running, so repeated updates never stack
     * timers. Zero or a negative value cancels it and clears the field, and the next positive
     * value starts a fresh one.
     */
    fun updateConnectTime(secs: Long) {
        connectTime = secs
        binding.tvConnectTime.text = ConnectTimeFormatter.format(secs)

        if (secs > 0L) {
            if (countDownTimer == null) {
                countDownTimer = ConnectTimeTimer(this)
                countDownTimer?.start()
            }
        } else {
            countDownTimer?.cancel()
            countDownTimer = null
        }
    }

    fun updateStatistics() {
        // With no current stats, nothing here runs, so every view keeps the text it already had.
        val stats = (statsHolder.value as StatsStore).current() as TrafficStats? ?: return
        val elapsedSeconds = stats.elapsedSeconds
        val bandwidthTotals = stats.bandwidthTotals
        val connectedTime = stats.connectedTime
        val dataUsage = stats.dataUsage

        val now = System.currentTimeMillis()
        val startTime = now - connectedTime

        // A zero connected time shows an empty start time instead of the current clock time that
        // now minus zero would give.
        if (connectedTime == 0L) {
            binding.tvStartTime.text = ""
        } else {
            val date = Date(startTime)
            binding.tvStartTime.text = TimeFormat.format(date.time, 6)
        }

        updateConnectTime(connectedTime)

        // Average bandwidth: proxied total divided by the elapsed count, 0 when nothing has elapsed.
        bandwidthTotals[OutboundType.PROXY]?.get(TrafficDirection.DOWNLOAD)?.let { total ->
            val divisor = elapsedSeconds.takeIf { it > 0L }
            if (divisor != null) {
                // Integer division drops the remainder: a total of 1000 over 3 elapsed gives 333.
                binding.tvBandwidthDownload.text = CommonUtils.formatSpeed(total / divisor)
            } else {
                binding.tvBandwidthDownload.text = CommonUtils.formatSpeed(0L)
            }
        }

        // As with download, a missing PROXY or UPLOAD entry leaves the view unchanged instead of
        // showing 0.
        bandwidthTotals[OutboundType.PROXY]?.get(TrafficDirection.UPLOAD)?.let { total ->
            val divisor = elapsedSeconds.takeIf { it > 0L }
            if (divisor != null) {
                binding.tvBandwidthUpload.text = CommonUtils.formatSpeed(total / divisor)
            } else {
                binding.tvBandwidthUpload.text = CommonUtils.formatSpeed(0L)
            }
        }

        // Each usage field is written only when its outbound and direction entry exists. A missing
        // entry leaves the previous text in place.
        dataUsage[OutboundType.PROXY]?.get(TrafficDirection.DOWNLOAD)?.let {
            binding.tvProxyDataUsageDownload.text = CommonUtils.formatBytes(it)
        }

        dataUsage[OutboundType.PROXY]?.get(TrafficDirection.UPLOAD)?.let {
            binding.tvProxyDataUsageUpload.text = CommonUtils.formatBytes(it)
        }

        dataUsage[OutboundType.DIRECT]?.get(TrafficDirection.DOWNLOAD)?.let {
            binding.tvDirectDataUsageDownload.text = CommonUtils.formatBytes(it)
        }

        dataUsage[OutboundType.DIRECT]?.get(TrafficDirection.UPLOAD)?.let {
            binding.tvDirectDataUsageUpload.text = CommonUtils.formatBytes(it)
        }
    }
}
