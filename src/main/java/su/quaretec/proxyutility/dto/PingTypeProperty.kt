/*
 * A single shared handle for MetaParams.pingType, which holds an EPingType enum constant or null;
 * the descriptor names the enums subpackage, so it must change if EPingType moves.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl
import su.quaretec.proxyutility.dto.enums.EPingType

internal object PingTypeProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "pingType",
    "getPingType()Lsu/quaretec/proxyutility/dto/enums/EPingType;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).pingType = value as EPingType?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).pingType
}
