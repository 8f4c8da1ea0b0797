/*
 * Shows a success toast for a finished subscription update, naming the subscription by its display
 * name in the formatted message string.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.extension.showToast

class ImportBatchConfigSubToastLambda(
    private val activity: MainActivity, private val item: SubscriptionItem,
) {

    suspend operator fun invoke() {
        activity.showToast(activity.getString(R.string.toast_success_sub_update, item.displayName()))
    }
}
