package su.quaretec.proxyutility.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun collectUiEffects(activity: MainActivity) {
    // Collects only while STARTED; stopping cancels collection and the next start begins a fresh
    // one.
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
        activity.mainViewModel.uiEffects.collect(UiEffectCollector(activity))
    }
}
