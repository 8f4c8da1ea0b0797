/*
 * Replaces the view model's server and subscription lists with freshly loaded copies, rebuilds the
 * groups and notifies observers.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.sync.withLock
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.util.MmkvManager

suspend fun reloadServerList(viewModel: MainViewModel) {
    // The mutex stops concurrent reloads from interleaving their clears and adds on the shared
    // lists.
    viewModel.reloadMutex.withLock {
        viewModel.servers.clear()
        viewModel.servers.addAll(MmkvManager.loadServers())
        viewModel.subscriptions.clear()
        viewModel.subscriptions.addAll(MmkvManager.loadSubscriptions().toMutableList())
        viewModel.refreshGroups()

        viewModel.groupsLiveData.k(viewModel.groups)

        if (HappApplication.t) viewModel.syncServiceState()
    }
}
