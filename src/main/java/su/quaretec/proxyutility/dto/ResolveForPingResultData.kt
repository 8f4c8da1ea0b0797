package su.quaretec.proxyutility.dto

/**
 * The answer to a ResolveForPingData: the delay in ms (0 or less is a failure).
 */
data class ResolveForPingResultData(val delay: Long = 0L, val address: String? = null, val config: String = "")
