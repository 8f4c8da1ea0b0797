/*
 * A single shared handle for MetaParams.hideSettings, where a null value is stored as it is and a
 * receiver other than MetaParams fails the cast.
 */
package su.quaretec.proxyutility.dto

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object HideSettingsProperty : MutablePropertyReference1Impl(
    MetaParams::class,
    "hideSettings",
    "getHideSettings()Ljava/lang/Boolean;",
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as MetaParams).hideSettings = value as Boolean?
    }

    override fun get(receiver: Any?): Any? = (receiver as MetaParams).hideSettings
}
