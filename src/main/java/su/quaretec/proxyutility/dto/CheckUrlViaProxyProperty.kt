/*
 * A single shared handle for MetaParams.checkUrlViaProxy: get returns the current String or null,
 * and set stores the value after casting it to String?.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object CheckUrlViaProxyProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "checkUrlViaProxy",
    "getCheckUrlViaProxy()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).checkUrlViaProxy = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).checkUrlViaProxy
}
