package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object NotificationsSubsExpireProperty : MutablePropertyReference1Impl(
    HeaderMetaParams::class.java,
    "notificationsSubsExpire",
    "getNotificationsSubsExpire()Ljava/lang/Boolean;",
) {
    /**
     * Null is accepted as a value. A receiver that is not a HeaderMetaParams fails the cast at
     * once.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as HeaderMetaParams).notificationsSubsExpire = value as Boolean?
    }

    override fun get(receiver: Any?): Any? =
        (receiver as HeaderMetaParams).notificationsSubsExpire
}
