package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType

/**
 * One statistics tick as sent in JSON: ms since the previous tick, ms since start, and the bytes
 * passed per traffic and direction.
 */
data class StatisticsDataForSend(
    val passedTime: Long = 0L,
    val currentTime: Long = 0L,
    val dataPassed: LinkedHashMap<TrafficType, LinkedHashMap<StatisticsType, Long>> = linkedMapOf(),
)
