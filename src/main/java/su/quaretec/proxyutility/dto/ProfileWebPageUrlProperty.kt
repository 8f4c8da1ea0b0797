package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ProfileWebPageUrlProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "profileWebPageUrl",
    "getProfileWebPageUrl()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).profileWebPageUrl = value as String?
    }

    /**
     * The receiver must be a MetaParams. Anything else, including null, fails the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as MetaParams).profileWebPageUrl
}
