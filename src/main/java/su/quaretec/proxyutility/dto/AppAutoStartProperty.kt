/*
 * A single shared handle for MetaParams.appAutoStart, whose get and set cast the untyped receiver
 * to MetaParams and the value to a nullable Boolean.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object AppAutoStartProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "appAutoStart",
    "getAppAutoStart()Ljava/lang/Boolean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).appAutoStart = value as Boolean?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).appAutoStart
}
