package su.quaretec.proxyutility.dto

/**
 * The device id; shown as the id itself where it is formatted into a string.
 */
data class HWID(val deviceId: String) {
    override fun toString(): String = deviceId
}
