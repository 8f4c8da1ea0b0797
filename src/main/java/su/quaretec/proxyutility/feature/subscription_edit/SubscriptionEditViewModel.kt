package su.quaretec.proxyutility.feature.subscription_edit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import su.quaretec.proxyutility.interfaces.StateHolder

internal class SubscriptionEditViewModel(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel(),
    StateHolder<SubscriptionEditState> {
    override val state =
        savedStateHandle.getStateFlow(
            STATE_KEY,
            SubscriptionEditState(
                editSubId = null,
                isUpdate = false,
            ),
        )

    /**
     * Sets url on the current state in place, so its bindings are notified, before a new instance
     * with the same url is handed on (copy() carries only the constructor's values).
     */
    fun updateUrl(url: String) {
        state.value.url = url

        val newState = state.value.copy().also { it.url = url }
        savedStateHandle[STATE_KEY] = newState
    }

    companion object {
        /** Also the fragment argument that carries the first state. */
        const val STATE_KEY = "state"
    }
}
