/*
 * Flow collector that turns MainViewModel UI effects into activity actions; a ShowToast effect
 * shows its message as a toast.
 */
package su.quaretec.proxyutility.ui

import kotlinx.coroutines.flow.FlowCollector
import su.quaretec.proxyutility.extension.showToast
import su.quaretec.proxyutility.viewmodel.MainViewModel

class UiEffectCollector(
    private val activity: MainActivity
) : FlowCollector<MainViewModel.UiEffect> {
    override suspend fun emit(value: MainViewModel.UiEffect) {
        when (value) {
            is MainViewModel.UiEffect.ShowToast -> {
                activity.showToast(value.message)
            }
        }
    }
}
