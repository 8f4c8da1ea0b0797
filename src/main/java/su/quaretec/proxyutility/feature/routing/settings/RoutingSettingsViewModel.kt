/*
 * Keeps the routing-settings form state in a private MutableStateFlow and exposes it read-only as
 * state. Each of the two update methods replaces one field through copy, so the other field keeps
 * its current value. The state starts with an empty name and the PROXY type.
 */
package su.quaretec.proxyutility.feature.routing.settings

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.extension.update
import su.quaretec.proxyutility.util.RouteSettingsRepository

class RoutingSettingsViewModel: ViewModel() {

    /**
     * Read once, when the ViewModel is constructed, from the application singleton, so
     * HappApplication.instance must already be set by then.
     */
    private val repository: RouteSettingsRepository = HappApplication.instance.routeSettingsRepository

    private val mutableState: MutableStateFlow<RoutingSettingsState> = MutableStateFlow(value = RoutingSettingsState(
        name = "",
        typeEdits = ERoutingSettingsType.PROXY
    ))
    val state: StateFlow<RoutingSettingsState> = mutableState.asStateFlow()

    fun updateName(name: String) {
        mutableState.update {
            it.copy(
                name = name
            )
        }
    }

    fun updateTypeEdits(type: ERoutingSettingsType) {
        mutableState.update {
            it.copy(
                typeEdits = type
            )
        }
    }
}
