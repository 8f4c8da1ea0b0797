package su.quaretec.proxyutility.dto

import java.io.Serializable

/**
 * The TV's local socket (ip and port, null when the TV has no Wi-Fi address) and the uid under
 * which the TV also waits for data through the API.
 */
data class SocketServerInfo(val uid: String, val ip: String?, val port: Int?) : Serializable {
    fun apiUrl(): String = uid
}
