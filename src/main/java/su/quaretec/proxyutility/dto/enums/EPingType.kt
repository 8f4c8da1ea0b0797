package su.quaretec.proxyutility.dto.enums

/**
 * How servers are pinged: a TCP connect, an ICMP echo, or a real request through the core.
 */
enum class EPingType {
    TCP,
    ICMP,
    REAL
}
