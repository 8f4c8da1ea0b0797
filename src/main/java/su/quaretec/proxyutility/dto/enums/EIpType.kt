package su.quaretec.proxyutility.dto.enums

/**
 * value is what is stored under "pref_ip_type"; the ordinal is the spinner position.
 */
enum class EIpType(val value: String) {
    IPV4("ipv4"),
    IPV6("ipv6");

    companion object {
        fun fromValue(value: String?): EIpType = entries.firstOrNull { it.value == value } ?: IPV4
    }
}
