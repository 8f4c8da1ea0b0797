package su.quaretec.proxyutility.dto

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Xray-core's JSON config. Only outbounds are typed; every other section is kept as parsed JSON so
 * that a config read with Gson and written back with toJsonString() keeps it unchanged.
 */
data class XRayConfig(
    val log: JsonElement? = null,
    val api: JsonElement? = null,
    val dns: JsonElement? = null,
    val routing: JsonElement? = null,
    val policy: JsonElement? = null,
    val inbounds: JsonElement? = null,
    val outbounds: ArrayList<OutboundBean> = arrayListOf(),
    val transport: JsonElement? = null,
    val stats: JsonElement? = null,
    val reverse: JsonElement? = null,
    val fakedns: JsonElement? = null,
    val metrics: JsonElement? = null,
    val observatory: JsonElement? = null,
    val burstObservatory: JsonElement? = null,
) {
    fun toJsonString(): String = Gson().toJson(this)

    /**
     * The outbound tagged "proxy", the one that leads to the server.
     */
    fun toOutboundBean(): OutboundBean? = outbounds.firstOrNull { it.tag == "proxy" }

    data class OutboundBean(
        val tag: String? = null,
        val protocol: String? = null,
        val sendThrough: String? = null,
        val settings: OutSettingsBean? = null,
        val streamSettings: JsonElement? = null,
        val proxySettings: JsonElement? = null,
        val mux: JsonElement? = null,
    ) {
        /**
         * The server address: vnext for vless/vmess, servers for trojan, shadowsocks, socks, http.
         */
        fun getServerAddress(): String? =
            settings?.vnext?.firstOrNull()?.address ?: settings?.servers?.firstOrNull()?.address

        fun setServerAddress(address: String) {
            settings?.vnext?.firstOrNull()?.address = address
            settings?.servers?.firstOrNull()?.address = address
        }

        data class OutSettingsBean(
            val vnext: List<VnextBean>? = null,
            val servers: List<ServersBean>? = null,
            val domainStrategy: String? = null,
            val redirect: String? = null,
            val fragment: FragmentBean? = null,
            val noises: JsonElement? = null,
            val response: JsonElement? = null,
            // wireguard
            val secretKey: String? = null,
            val address: JsonElement? = null,
            val peers: JsonElement? = null,
            val mtu: Int? = null,
            val reserved: JsonElement? = null,
        ) {
            data class VnextBean(
                var address: String = "",
                val port: Int = 0,
                val users: JsonElement? = null,
            )

            data class ServersBean(
                var address: String = "",
                val port: Int = 0,
                val method: String? = null,
                val password: String? = null,
                val flow: String? = null,
                val email: String? = null,
                val level: Int? = null,
                val users: JsonElement? = null,
            )

            /**
             * Freedom outbound's TLS fragmentation, e.g. packets "tlshello", length "100-200",
             * interval "10-20".
             */
            data class FragmentBean(
                var packets: String? = null,
                var length: String? = null,
                var interval: String? = null,
            )
        }
    }
}
