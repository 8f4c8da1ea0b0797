package su.quaretec.proxyutility.dto.enums

/**
 * prefix is what follows "happ://"; the first entry whose prefix starts the link wins, and
 * NOT_SUPPORTED (no prefix) never matches.
 */
enum class EDeeplinkType(val prefix: String?) {
    ADD("add/"),
    CRYPTO("crypto/"),
    CRYPTO2("crypto2/"),
    ROUTING("routing/"),
    SEND_TO_DEVICE("send_to_device/"),
    OPEN("open"),
    CONNECT("connect"),
    CLOSE("close"),
    DISCONNECT("disconnect"),
    TOGGLE("toggle"),
    NOT_SUPPORTED(null)
}
