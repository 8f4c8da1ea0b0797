package su.quaretec.proxyutility.dto.enums

/**
 * The lowercase name is the Xray outbound protocol (a CUSTOM config is matched on it).
 */
enum class EConfigType {
    VLESS,
    CUSTOM,
    VMESS,
    TROJAN,
    SHADOWSOCKS,
    SOCKS,
    WIREGUARD
}
