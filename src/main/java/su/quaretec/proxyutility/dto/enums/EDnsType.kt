package su.quaretec.proxyutility.dto.enums

/**
 * The ordinal is the spinner position and text its label: DNS over UDP, DNS over HTTPS.
 */
enum class EDnsType(val text: String) {
    DOU("DoU"),
    DOH("DoH")
}
