package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object CheckUrlViaProxyProperty : MutablePropertyReference1Impl(
    HeaderMetaParams::class.java,
    "checkUrlViaProxy",
    "getCheckUrlViaProxy()Ljava/lang/String;",
) {
    /**
     * The value must be a String or null. Any other type fails the cast here.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as HeaderMetaParams).checkUrlViaProxy = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as HeaderMetaParams).checkUrlViaProxy
}
