/*
 * A single shared handle for MetaParams.subscriptionAlwaysHwidEnable; get and set each cast the
 * receiver first, so a null or foreign receiver throws before any read or write.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object SubscriptionAlwaysHwidEnableProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "subscriptionAlwaysHwidEnable",
    "getSubscriptionAlwaysHwidEnable()Ljava/lang/Boolean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).subscriptionAlwaysHwidEnable = value as Boolean?
    }

    override fun get(receiver: Any?): Any? =
        (receiver as MetaParams).subscriptionAlwaysHwidEnable
}
