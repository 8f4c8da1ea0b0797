/*
 * A single shared handle for the nullable Boolean MetaParams.resolveAddressServerEnable; set takes
 * Any? and casts it, so a String or Int value throws ClassCastException.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ResolveAddressServerEnableProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "resolveAddressServerEnable",
    "getResolveAddressServerEnable()Ljava/lang/Boolean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).resolveAddressServerEnable = value as Boolean?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).resolveAddressServerEnable
}
