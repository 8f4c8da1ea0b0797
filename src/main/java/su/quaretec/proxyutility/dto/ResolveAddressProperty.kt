/*
 * A single shared handle for MetaParams.resolveAddress; set always overwrites the String, so
 * writing null clears it instead of being ignored.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ResolveAddressProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "resolveAddress",
    "getResolveAddress()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).resolveAddress = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).resolveAddress
}
