package su.quaretec.proxyutility.dto

/**
 * Traffic in bytes (-1 = not given; total 0 = unlimited) and expiry in epoch seconds (0 = none).
 */
data class SubscriptionUserInfo(
    val upload: Long = -1L,
    val download: Long = -1L,
    val total: Long = -1L,
    val expire: Long = 0L,
)
