/*
 * Applies meta parameters from a subscription response to a SubscriptionItem and returns the
 * import status. Without params, the item may be renamed and is saved as JSON in the subscription
 * MMKV store under subId. With params, it merges them with the stored ones and runs the extra-ID
 * check, whose status is what the method returns. It then renames the item from profileTitle and
 * applies newDomain, newUrl, hideSettings and config, in that order, to the item and app-wide
 * state.
 */
package su.quaretec.proxyutility.domain

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

import java.util.concurrent.CancellationException

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.domain.parser.ResponseMetaParameterMerger
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MmkvManager

class ApplySubscriptionPropertiesInteractor(
    context: Context
) {

    private val hideSettingsUseCase by lazy { HideSettingsViaMetaParamUseCase(context) }
    /**
     * Subscription store; only the no-params path writes the item here, as JSON keyed by subId.
     */
    private val mmkv: MMKV by lazy { MmkvManager.subStorage }
    private val gson by lazy { Gson() }

    /**
     * Steps mutate the passed item in place; later steps read item.metaParams, so they see the
     * merged values.
     */
    @Suppress("CyclomaticComplexMethod")
    suspend operator fun invoke(
        item: SubscriptionItem,
        params: MetaParams?,
        mergeFlag: Boolean,
        subId: String,
        prettyUrl: String?
    ): CheckExtraIdsInteractor.ImportStatus {

        // With no params nothing below runs: no merge, no extra-ID check, no overrides, and the
        // result is always Success.
        if (params == null) {
            if (prettyUrl != null) {
                item.updateName(prettyUrl, true)
            }
            mmkv.encode(subId, gson.toJson(item))
            return CheckExtraIdsInteractor.ImportStatus.Success
        }

        val existingParams = item.metaParams

        // With mergeFlag the stored params win where they are set; otherwise the new ones replace them.
        val mergedParams = if (existingParams != null && mergeFlag) {
            ResponseMetaParameterMerger.merge(params, existingParams)
        } else {
            params
        }

        item.metaParams = mergedParams

        // The check runs after metaParams are assigned but before the name, URL and domain change,
        // so it sees the merged params with the old URL.
        val importResult = HappApplication.instance
            .checkExtraIdsInteractor
            .invoke(item = item, uid = subId)

        // This is read back from the item and not taken from mergedParams, so the name follows
        // whatever metaParams hold after the check; a missing profileTitle gives an empty name.
        val currentMergedParams = item.metaParams
        item.updateName(
            currentMergedParams?.profileTitle ?: "",
            false
        )

        item.metaParams?.newDomain?.let { newDomain ->
            val featuresCtrl = HappApplication.instance.subItemUrlInteractor
            // touching the lazy use case initializes it
            featuresCtrl.newDomainUseCase

            // An empty newDomain, or an item that does not allow meta overrides, leaves both URL
            // and domain as they are.
            if (newDomain.isNotEmpty() && item.allowsMetaOverrides) {
                val currentSubUrl = item.url
                val currentDomain = item.metaParams?.domain

                val decodedDomain = Uri.decode(newDomain)

                try {
                    // With both a stored domain and a domain override, only metaParams.domain
                    // changes. Otherwise the whole authority of the URL is replaced (host, port
                    // and any user info), while scheme, path and query are kept.
                    if (currentDomain != null && item.domainOverride != null) {
                        item.metaParams?.domain = decodedDomain
                    } else {
                        val originalUri = Uri.parse(currentSubUrl)
                        val builder = originalUri.buildUpon()
                        val modifiedUri =
                            builder.scheme(originalUri.scheme).authority(decodedDomain).build()
                        item.url = modifiedUri.toString()
                    }

                    // A server-driven address change discards local edits: the edited flag is
                    // cleared, the local override is dropped and settings are hidden.
                    val isConfigLocallyActive = item.isEdited

                    if (isConfigLocallyActive) {
                        item.isEdited = false
                        item.localOverride = null
                        item.hideSettings = true
                    }
                } catch (error: Throwable) {
                    // Other failures are swallowed, leaving the item as the earlier steps left it.
                    // Interruption and cancellation are rethrown so coroutine cancellation still
                    // propagates.
                    if (error is InterruptedException || error is CancellationException) {
                        throw error
                    }
                }
            }
        }

        item.metaParams?.newUrl?.let { enabledUrlFromConfig ->
            val featuresCtrl = HappApplication.instance.subItemUrlInteractor
            // touching the lazy use case initializes it
            featuresCtrl.newUrlUseCase

            // A newUrl equal to the current URL is skipped, so an unchanged URL does not wipe
            // local edits.
            if (enabledUrlFromConfig.isNotEmpty() && enabledUrlFromConfig != item.url && item.allowsMetaOverrides) {
                item.url = enabledUrlFromConfig

                val isConfigLocallyActive = item.isEdited

                if (isConfigLocallyActive) {
                    item.isEdited = false
                    item.localOverride = null
                    item.hideSettings = true
                }
            }
        }

        item.metaParams?.hideSettings?.let { isEnabledFromConfigured ->
            val useCase = hideSettingsUseCase

            // The build flag lets hideSettings apply even to items that refuse meta overrides.
            if (item.allowsMetaOverrides || useCase.hideSettingsFlag) {
                item.hideSettings = isEnabledFromConfigured
            }
        }

        val config = item.metaParams?.config
        if (!config.isNullOrEmpty()) {
            HappConfigManager.applyConfig(config, true)
        }

        return importResult
    }
}
