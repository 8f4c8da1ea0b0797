/*
 * A single shared handle for MetaParams.fragmentBean, typed as the nested FragmentBean class; the
 * descriptor joins nested class names with $ signs, which the Kotlin string literal must escape.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object FragmentBeanProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "fragmentBean",
    "getFragmentBean()Lsu/quaretec/proxyutility/dto/XRayConfig\$OutboundBean\$OutSettingsBean\$FragmentBean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).fragmentBean =
            value as XRayConfig.OutboundBean.OutSettingsBean.FragmentBean?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).fragmentBean
}
