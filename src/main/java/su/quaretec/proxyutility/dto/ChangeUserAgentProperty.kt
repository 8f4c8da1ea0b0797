/*
 * A single shared handle for MetaParams.changeUserAgent, whose descriptor string names a String
 * getter to match the nullable String cast that set applies.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangeUserAgentProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "changeUserAgent",
    "getChangeUserAgent()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).changeUserAgent = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).changeUserAgent
}
