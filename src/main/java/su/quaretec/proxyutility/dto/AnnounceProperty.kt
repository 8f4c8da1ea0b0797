/*
 * A single shared handle that reads and writes MetaParams.announce on a receiver passed in as
 * Any?, casting it to MetaParams first.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object AnnounceProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "announce",
    "getAnnounce()Ljava/lang/String;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).announce = value as String?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).announce
}
