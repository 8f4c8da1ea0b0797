package su.quaretec.proxyutility.dto

/**
 * The server's answer on whether a subscription may be used.
 */
data class SubscriptionRestrictedStatus(
    val isAvailable: Boolean = true,
    val message: String? = null,
    val extraStatusCode: Int? = null,
)
