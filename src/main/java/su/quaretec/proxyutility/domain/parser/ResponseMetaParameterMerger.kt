/*
 * Combines two MetaParams objects, one called remote and one called local, into a new MetaParams,
 * property by property. The single merge function builds a fresh object and, for each listed
 * property, reads the value from the local input first and from the remote input only when the
 * local one is null. Each property is handled on its own, so no property's result depends on
 * another. The two inputs are only read through property getters here, and the caller receives the
 * newly built object.
 */
package su.quaretec.proxyutility.domain.parser

import su.quaretec.proxyutility.dto.MetaParams

/**
 * Stateless singleton, so merge can be called from anywhere without setup and gives the same
 * output for the same inputs.
 */
object ResponseMetaParameterMerger {
    // Every field takes the local value and falls back to the remote one when it is null.
    fun merge(
        remoteResponseMetaParameterObject: MetaParams,
        localResponseMetaParameterObject: MetaParams,
    ): MetaParams {
        // The result starts from the no-argument MetaParams constructor, so any MetaParams
        // property not assigned in this block keeps whatever default that constructor gives, and
        // neither input can supply it; a new property on MetaParams needs its own block here to be
        // merged.
        return MetaParams().apply {
            // Inside run, the receiver is the property reference, so get(obj) reads that property
            // from obj, while the assignment on the left still targets the new object from apply;
            // the same pattern repeats for every block below.
            profileTitle = MetaParams::profileTitle.run {
                get(localResponseMetaParameterObject)
                    ?: get(remoteResponseMetaParameterObject)
            }
            // A local value only has to be non-null to win: a local value that is present but
            // zero, false or empty replaces a non-null remote value, and only a null falls through
            // to the remote side.
            profileUpdateInterval =
                MetaParams::profileUpdateInterval.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // Whatever this property holds is taken whole from one side, and its inner fields are
            // not combined, so a local value with some parts unset hides every part of the remote
            // value.
            subscriptionUserInfo =
                MetaParams::subscriptionUserInfo.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            profileWebPageUrl =
                MetaParams::profileWebPageUrl.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // Like the other composite values, the bean comes entirely from the local input when
            // that is non-null, even if it sets fewer options than the remote one.
            fragmentBean =
                MetaParams::fragmentBean.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // Each resolve-related property below falls back independently, so the result can pair
            // a local resolveAddress with a remote resolveAddressServerDnsIp when only one of them
            // is set locally.
            resolveAddress =
                MetaParams::resolveAddress.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            host =
                MetaParams::host.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // If both inputs hold null here, the elvis operator yields null and the new object
            // gets null, not the constructor default.
            insecure =
                MetaParams::insecure.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            announce =
                MetaParams::announce.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            supportUrl =
                MetaParams::supportUrl.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // routing and routingEnable are separate lookups, so the enable value and the routing
            // value can come from different sides.
            routing =
                MetaParams::routing.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // newUrl and newDomain each fall back separately: a local newUrl with a null local
            // newDomain produces a result carrying the remote newDomain beside the local newUrl.
            newUrl =
                MetaParams::newUrl.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            newDomain =
                MetaParams::newDomain.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            providerId =
                MetaParams::providerId.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // providerId and installId follow the same local-first rule, so an identifier set in
            // the local input always overrides the remote one.
            installId =
                MetaParams::installId.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionAutoConnect =
                MetaParams::subscriptionAutoConnect.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionPingOnOpenEnabled =
                MetaParams::subscriptionPingOnOpenEnabled.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionAutoConnectType =
                MetaParams::subscriptionAutoConnectType.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            routingEnable =
                MetaParams::routingEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // The five fragmentation settings below are not validated together, so any mix of
            // local and remote values can appear in the result.
            fragmentationEnable =
                MetaParams::fragmentationEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            fragmentationPackets =
                MetaParams::fragmentationPackets.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            fragmentationLength =
                MetaParams::fragmentationLength.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            fragmentationInterval =
                MetaParams::fragmentationInterval.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            fragmentationType =
                MetaParams::fragmentationType.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            fragmentationAdvancedParam =
                MetaParams::fragmentationAdvancedParam.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            localDnsEnable =
                MetaParams::localDnsEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionAutoUpdateEnable =
                MetaParams::subscriptionAutoUpdateEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionAutoUpdateOpenEnable =
                MetaParams::subscriptionAutoUpdateOpenEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // The two hwid flags are merged on their own, so a non-null local value for one does
            // not stop the other from coming from the remote input.
            subscriptionSendHwidEnabled =
                MetaParams::subscriptionSendHwidEnabled.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            subscriptionAlwaysHwidEnable =
                MetaParams::subscriptionAlwaysHwidEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            notificationsSubsExpire =
                MetaParams::notificationsSubsExpire.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // The setters run in the order written, but each block reads only the two inputs and
            // never the object being built, so reordering the blocks does not change the result.
            pingType =
                MetaParams::pingType.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            hideSettings =
                MetaParams::hideSettings.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            changeUserAgent =
                MetaParams::changeUserAgent.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            checkUrlViaProxy =
                MetaParams::checkUrlViaProxy.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            appAutoStart =
                MetaParams::appAutoStart.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            resolveAddressServerEnable =
                MetaParams::resolveAddressServerEnable.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // IP and domain are looked up separately, so with only a local domain set the result
            // holds that domain together with whatever IP the remote input carries.
            resolveAddressServerDnsIp =
                MetaParams::resolveAddressServerDnsIp.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            resolveAddressServerDnsDomain =
                MetaParams::resolveAddressServerDnsDomain.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            perAppProxyMode =
                MetaParams::perAppProxyMode.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
            // Whatever value this property holds is taken as a whole from one side, so a local
            // value that is present but empty hides every entry of the remote one, and its entries
            // are never combined.
            perAppProxyList =
                MetaParams::perAppProxyList.run {
                    get(localResponseMetaParameterObject)
                        ?: get(remoteResponseMetaParameterObject)
                }
        }
    }
}
