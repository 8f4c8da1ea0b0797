package su.quaretec.proxyutility.dto

/**
 * Last ping of a server in ms; a negative value marks a failed check.
 */
data class ServerAffiliationInfo(var ping: Long = 0L)
