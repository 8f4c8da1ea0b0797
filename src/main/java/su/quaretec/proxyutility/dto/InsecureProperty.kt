/*
 * A single shared handle for the nullable Boolean MetaParams.insecure: get returns the stored
 * value or null, and set replaces it.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object InsecureProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "insecure",
    "getInsecure()Ljava/lang/Boolean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).insecure = value as Boolean?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).insecure
}
