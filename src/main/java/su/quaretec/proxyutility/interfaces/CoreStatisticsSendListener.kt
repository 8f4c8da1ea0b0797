/*
 * Single-method functional interface, so a lambda can receive each StatisticsData delivery.
 */
package su.quaretec.proxyutility.interfaces

import su.quaretec.proxyutility.StatisticsData

fun interface CoreStatisticsSendListener {
    fun onStatisticsReceived(data: StatisticsData)
}
