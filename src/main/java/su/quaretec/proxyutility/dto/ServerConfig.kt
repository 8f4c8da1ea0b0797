package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.dto.enums.EConfigType

/**
 * One stored server. A share-link server keeps its outbound in outboundBean, a CUSTOM one its
 * whole Xray config in customConfig. subscriptionId is the key of its subscription.
 */
data class ServerConfig(
    val type: EConfigType = EConfigType.VLESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var outboundBean: XRayConfig.OutboundBean? = null,
    var customConfig: XRayConfig? = null,
    var meta: Meta? = null,
) {
    fun getProxyOutbound(): XRayConfig.OutboundBean? = outboundBean ?: customConfig?.toOutboundBean()

    data class Meta(val description: String? = null)
}
