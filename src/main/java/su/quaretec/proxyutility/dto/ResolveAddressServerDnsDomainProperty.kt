package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Each resolveAddressServer handle targets its own MetaParams property, so writes through
 * one leave the others unchanged.
 */
internal object ResolveAddressServerDnsDomainProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "resolveAddressServerDnsDomain",
    "getResolveAddressServerDnsDomain()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).resolveAddressServerDnsDomain = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).resolveAddressServerDnsDomain
}
