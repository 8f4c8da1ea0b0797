/*
 * A single shared handle that gets and sets MetaParams.host through untyped Any? parameters,
 * casting each one to its expected type.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object HostProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "host",
    "getHost()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).host = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).host
}
