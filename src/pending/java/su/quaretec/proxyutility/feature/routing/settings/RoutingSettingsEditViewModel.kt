/*
 * Exposes the routing settings edit state as a read-only StateFlow, starting with an empty name
 * and the PROXY type.
 */
package su.quaretec.proxyutility.feature.routing.settings

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.util.RouteSettingsRepository

class RoutingSettingsEditViewModel : ViewModel() {

    /**
     * Read from HappApplication.instance at construction, so the application must exist first.
     */
    private val repository: RouteSettingsRepository = HappApplication.instance.routeSettingsRepository

    private val mutableState = MutableStateFlow(
        RoutingSettingsEditState(
            name = "",
            typeEdits = ERoutingSettingsType.PROXY
        )
    )

    /**
     * asStateFlow hides the mutable flow so only this ViewModel can emit states.
     */
    val state: StateFlow<RoutingSettingsEditState> = mutableState.asStateFlow()

}
