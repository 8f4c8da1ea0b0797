package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Each resolveAddressServer handle targets its own HeaderMetaParams property, so writes through
 * one leave the others unchanged.
 */
internal object ResolveAddressServerDnsDomainProperty : MutablePropertyReference1Impl(
    HeaderMetaParams::class.java,
    "resolveAddressServerDnsDomain",
    "getResolveAddressServerDnsDomain()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as HeaderMetaParams).resolveAddressServerDnsDomain = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as HeaderMetaParams).resolveAddressServerDnsDomain
}
