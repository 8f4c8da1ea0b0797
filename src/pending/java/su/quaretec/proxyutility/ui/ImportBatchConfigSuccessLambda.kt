/*
 * Shows the plain success toast from resources, using no data beyond the activity.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.showToast

class ImportBatchConfigSuccessLambda(
    private val activity: MainActivity
) {

    suspend operator fun invoke() {
        activity.showToast(R.string.toast_success)
    }
}
