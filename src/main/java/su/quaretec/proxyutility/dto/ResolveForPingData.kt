package su.quaretec.proxyutility.dto

/**
 * A ping request for one resolved server address with the config rewritten to it.
 */
data class ResolveForPingData(val address: String = "", val config: String = "")
