/*
 * Shows a toast naming the subscription by its display name, with the message chosen by the flag
 * set at construction.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.extension.showToast

class ImportBatchConfigUpdateSubLambda(
    private val activity: MainActivity,
    private val item: SubscriptionItem,
    private val isUpdate: Boolean,
) {

    suspend operator fun invoke() {
        // True gives the same update message as ImportBatchConfigSubToastLambda; false gives the
        // add message instead.
        if (isUpdate) {
            activity.showToast(activity.getString(R.string.toast_success_sub_update, item.displayName()))
        } else {
            activity.showToast(activity.getString(R.string.toast_success_sub_add, item.displayName()))
        }
    }
}
