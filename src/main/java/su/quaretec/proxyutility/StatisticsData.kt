package su.quaretec.proxyutility

/**
 * The map fields are untyped, so readers must cast keys and values themselves.
 */
data class StatisticsData(val passedTime: Long, val currentTime: Long, val dataPassed: MutableMap<*, *>, val dataAll: LinkedHashMap<*, *>)
