/*
 * A single shared handle for MetaParams.resolveAddressServerDnsIp that stores any String it is
 * given without checking it; the name and descriptor passed to the superclass must match the
 * property.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ResolveAddressServerDnsIpProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "resolveAddressServerDnsIp",
    "getResolveAddressServerDnsIp()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).resolveAddressServerDnsIp = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).resolveAddressServerDnsIp
}
