package su.quaretec.proxyutility.dto.enums

/**
 * value is what is stored under "pref_subscription_config_sort_type".
 */
enum class EConfigSortType(val value: String) {
    UNSORTED("unsorted"),
    PING("ping"),
    ALPHABET("alphabet")
}
