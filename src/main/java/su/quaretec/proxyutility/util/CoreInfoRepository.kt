/*
 * Keeps running proxy and direct traffic totals and relays each statistics update to registered
 * listeners. msgReceiver handles two broadcast keys. Key 124 passes the "content" JSON to
 * accumulateStatistics, which adds it into trafficTotals and forwards the result through
 * listenerCoreStatisticsSend to every listener. Key 41 resets the totals and forwards zeroed data.
 * Each update carries the shared trafficTotals map itself rather than a snapshot.
 */
package su.quaretec.proxyutility.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import su.quaretec.proxyutility.StatisticsData
import su.quaretec.proxyutility.dto.StatisticsDataForSend
import su.quaretec.proxyutility.interfaces.CoreStatisticsSendListener
import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType

class CoreInfoRepository {

    @Volatile
    private var loaded: Boolean = false
    /**
     * Callers register here, and each update reaches the listeners in list order.
     */
    val listeners = arrayListOf<CoreStatisticsSendListener>()

    private val listenerCoreStatisticsSend = object : CoreStatisticsSendListener {
        override fun onStatisticsReceived(data: StatisticsData) {
            for (listener in listeners) {
                listener.onStatisticsReceived(data)
            }
        }
    }
    /**
     * Replaced, not cleared, on reset, so data sent before a reset keeps referring to the old map.
     */
    var trafficTotals = defaultTotals()

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // statistics update
                124 -> {
                    val json = intent?.getStringExtra("content")
                    if (json != null) {
                        accumulateStatistics(json)
                    }
                }

                // totals are reset and listeners get zeroed statistics
                41 -> {
                    trafficTotals = defaultTotals()
                    val data =
                        StatisticsData(0, 0, defaultTotals(), defaultTotals())
                    listenerCoreStatisticsSend.onStatisticsReceived(data)
                }

                else -> {}
            }
        }

    }

    fun accumulateStatistics(json: String) {
        val statistics: StatisticsDataForSend =
            Gson().fromJson(json, StatisticsDataForSend::class.java)
        val data = StatisticsData(
            statistics.passedTime,
            statistics.currentTime,
            statistics.dataPassed,
            trafficTotals
        )

        // Adds the passed traffic to the running totals per traffic and statistics type
        for ((trafficType, types) in data.dataPassed) {
            // Only PROXY and DIRECT add to the totals; other traffic types stay in dataPassed but
            // are not counted.
            when (trafficType) {
                TrafficType.PROXY, TrafficType.DIRECT -> {
                    for ((statType, value) in types) {
                        // If PROXY DOWNLOAD is at 1000 and 250 passed, the total becomes 1250. A
                        // statistics type missing from the inner map starts from 0 and is added to
                        // it.
                        val totalValue = trafficTotals.get(trafficType)?.get(statType) ?: 0L
                        trafficTotals.get(trafficType)?.set(statType, totalValue + value)
                    }
                }

                else -> {}
            }
        }

        // data already holds this same map, which the loop changed in place, so newData carries
        // the same totals.
        val newData = StatisticsData(
            data.passedTime,
            data.currentTime,
            data.dataPassed,
            trafficTotals
        )
        listenerCoreStatisticsSend.onStatisticsReceived(newData)
    }

    /** All bytes passed since the core started, both directions, proxied and direct. */
    fun totalBytes(): Long = trafficTotals.values.sumOf { it.values.sum() }

    companion object {
        /**
         * Builds a new map on each call, DIRECT then PROXY, each with UPLOAD and DOWNLOAD at 0, so
         * a caller can mutate its copy without affecting others.
         */
        fun defaultTotals(): LinkedHashMap<TrafficType, LinkedHashMap<StatisticsType, Long>> {
            return linkedMapOf(
                TrafficType.DIRECT to linkedMapOf(
                    StatisticsType.UPLOAD to 0L,
                    StatisticsType.DOWNLOAD to 0L
                ),
                TrafficType.PROXY to linkedMapOf(
                    StatisticsType.UPLOAD to 0L,
                    StatisticsType.DOWNLOAD to 0L
                )
            )
        }
    }
}
