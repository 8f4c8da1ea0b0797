/*
 * Exposes a build-config flag, read lazily, that lets meta params hide settings on any item.
 */
package su.quaretec.proxyutility.domain

import android.content.Context

import su.quaretec.proxyutility.BuildConfig

class HideSettingsViaMetaParamUseCase(context: Context) {

    val hideSettingsFlag: Boolean by lazy {
        BuildConfig.IS_REMOVE_SETTINGS_FLAG_VIA_META_PARAM
    }
}
