/*
 * Prepares the connection through the view model and marks the activity ready. It then resubmits
 * the adapter's current items on the main dispatcher so the group list is rebound from the main
 * thread.
 */
package su.quaretec.proxyutility.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.extension.launchOn

class ImportBatchConfigReadyLambda(
    private val activity: MainActivity
) {

    suspend operator fun invoke() {
        activity.mainViewModel.prepareConnection()
        activity.ready.getAndSet(true)
        activity.lifecycleScope.launchOn(Dispatchers.Main) {
            activity.configGroupAdapter.submitList(activity.configGroupAdapter.getItems())
        }
    }
}
