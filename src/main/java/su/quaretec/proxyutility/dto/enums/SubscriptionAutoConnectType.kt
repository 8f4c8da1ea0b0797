package su.quaretec.proxyutility.dto.enums

/**
 * Stored by ordinal under "pref_connect_to_subscription"; an unknown ordinal reads as LAST_USED.
 */
enum class SubscriptionAutoConnectType {
    LAST_USED,
    LOWEST_DELAY;

    companion object {
        fun fromOrdinal(ordinal: Int): SubscriptionAutoConnectType = entries.getOrElse(ordinal) { LAST_USED }
    }
}
