/*
 * Pairs each kind of traffic route with the string the core uses for it.
 */
package su.quaretec.proxyutility.util.enums

enum class TrafficType(val coreValue: String) {
    PROXY("proxy"),
    DIRECT("direct"),
    BLOCK("block")
}
