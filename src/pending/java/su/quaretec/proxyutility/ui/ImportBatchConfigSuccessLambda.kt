package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.toast

class ImportBatchConfigSuccessLambda(
    private val activity: MainActivity
) {

    /**
     * Shows the generic success toast; the imported item is not named.
     */
    suspend operator fun invoke() {
        activity.toast(R.string.toast_success)
    }
}
