package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Reflective handle for MetaParams.subscriptionUserInfo. The signature string must match the
 * getter's JVM return type.
 */
internal object SubscriptionUserInfoProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "subscriptionUserInfo",
    "getSubscriptionUserInfo()Lsu/quaretec/proxyutility/dto/SubscriptionUserInfo;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).subscriptionUserInfo = value as SubscriptionUserInfo?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).subscriptionUserInfo
}
