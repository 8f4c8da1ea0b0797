package su.quaretec.proxyutility

import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType

/**
 * Bytes per traffic type and direction: dataPassed since the previous tick, dataAll since start.
 */
data class StatisticsData(val passedTime: Long, val currentTime: Long, val dataPassed: MutableMap<TrafficType, LinkedHashMap<StatisticsType, Long>>, val dataAll: LinkedHashMap<TrafficType, LinkedHashMap<StatisticsType, Long>>)
