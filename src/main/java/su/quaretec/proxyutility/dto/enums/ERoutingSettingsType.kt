/*
 * The three rule kinds of a routing profile: proxy, direct, block.
 */
package su.quaretec.proxyutility.dto.enums

enum class ERoutingSettingsType {
    PROXY,
    DIRECT,
    BLOCK
}
