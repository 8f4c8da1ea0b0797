package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.dto.enums.EPingType
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

/**
 * The meta parameters a subscription sends with its configs (headers or body lines). null means
 * "not given"; domain/parser/ResponseMetaParameterMerger merges two sets field by field.
 */
data class MetaParams(
    var profileTitle: String? = null,
    var profileUpdateInterval: Int? = null,
    var subscriptionUserInfo: SubscriptionUserInfo? = null,
    var profileWebPageUrl: String? = null,
    var fragmentBean: XRayConfig.OutboundBean.OutSettingsBean.FragmentBean? = null,
    var resolveAddress: String? = null,
    var host: String? = null,
    var insecure: Boolean? = null,
    var announce: String? = null,
    var supportUrl: String? = null,
    var routing: String? = null,
    var newUrl: String? = null,
    var newDomain: String? = null,
    var domain: String? = null,
    var config: String? = null,
    var providerId: String? = null,
    var installId: String? = null,
    var subscriptionAutoConnect: Boolean? = null,
    var subscriptionPingOnOpenEnabled: Boolean? = null,
    var subscriptionAutoConnectType: SubscriptionAutoConnectType? = null,
    var routingEnable: Boolean? = null,
    var fragmentationEnable: Boolean? = null,
    var fragmentationPackets: String? = null,
    var fragmentationLength: String? = null,
    var fragmentationInterval: String? = null,
    var fragmentationType: String? = null,
    var fragmentationAdvancedParam: String? = null,
    var localDnsEnable: Boolean? = null,
    var subscriptionAutoUpdateEnable: Boolean? = null,
    var subscriptionAutoUpdateOpenEnable: Boolean? = null,
    var subscriptionSendHwidEnabled: Boolean? = null,
    var subscriptionAlwaysHwidEnable: Boolean? = null,
    var notificationsSubsExpire: Boolean? = null,
    var pingType: EPingType? = null,
    var hideSettings: Boolean? = null,
    var changeUserAgent: String? = null,
    var checkUrlViaProxy: String? = null,
    var appAutoStart: Boolean? = null,
    var resolveAddressServerEnable: Boolean? = null,
    var resolveAddressServerDnsIp: String? = null,
    var resolveAddressServerDnsDomain: String? = null,
    var perAppProxyMode: PerAppProxyMode? = null,
    var perAppProxyList: List<String>? = null,
)
