package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object NotificationsSubsExpireProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "notificationsSubsExpire",
    "getNotificationsSubsExpire()Ljava/lang/Boolean;",
) {
    /**
     * Null is accepted as a value. A receiver that is not a MetaParams fails the cast at
     * once.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).notificationsSubsExpire = value as Boolean?
    }

    override fun get(receiver: Any?): Any? =
        (receiver as MetaParams).notificationsSubsExpire
}
