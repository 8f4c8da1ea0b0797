/*
 * Pairs each traffic direction with the string the core uses for it.
 */
package su.quaretec.proxyutility.util.enums

enum class StatisticsType(val coreValue: String) {
    DOWNLOAD("downlink"),
    UPLOAD("uplink")
}
