/*
 * Lists the per-app proxy modes and parses them from text, ignoring letter case.
 */
package su.quaretec.proxyutility.util.enums

enum class PerAppProxyMode {
    OFF,
    ON,
    BYPASS;

    companion object {
        /**
         * Returns null for any text other than off, on or bypass; for example, "ByPass" gives
         * BYPASS.
         */
        fun fromValue(value: String): PerAppProxyMode? {
            return when (value.lowercase()) {
                "off" -> OFF
                "on" -> ON
                "bypass" -> BYPASS
                else -> null
            }
        }
    }
}
