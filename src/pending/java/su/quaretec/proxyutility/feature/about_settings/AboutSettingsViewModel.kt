/*
 * ViewModel for the about settings screen, exposing its state as a StateFlow built by passing
 * AboutSettingsState(null) to the saved state handle's a function.
 */
package su.quaretec.proxyutility.feature.about_settings

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow
import unnamed.DependencyLazyInitializer

class AboutSettingsViewModel(
    val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    val dependency = lazy(DependencyLazyInitializer(0))

    val state: StateFlow<AboutSettingsState> = savedStateHandle.a(AboutSettingsState(null))
}
