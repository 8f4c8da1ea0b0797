/*
 * Gives lazy access to the route settings repository and passes each list from its profilesFlow to
 * a caller's suspend callback. Collection runs in viewModelScope, so it ends when the view model
 * is cleared.
 */
package su.quaretec.proxyutility.feature.routing.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.RouteSettingsRepository

internal class RouteProfileViewModel : ViewModel() {
    /**
     * Lazy, so HappApplication.instance is read on first use rather than when the view model is
     * built.
     */
    val repository: Lazy<RouteSettingsRepository> =
        lazy { HappApplication.instance.routeSettingsRepository }
    private var updatesJob: Job? = null

    fun launchProfilesUpdatesJob(onUpdate: suspend (List<RouteSettingsCache>) -> Unit) {
        // collectLatest cancels an onUpdate that is still running when a newer list arrives. Each
        // call starts another collector, and updatesJob keeps only the newest one.
        updatesJob = viewModelScope.launch {
            repository.value.profilesFlow
                .collectLatest { cacheList ->
                    onUpdate.invoke(cacheList)
                }
        }
    }
}
