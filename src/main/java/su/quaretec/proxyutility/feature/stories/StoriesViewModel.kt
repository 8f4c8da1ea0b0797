/*
 * Holds the stories state in a StateFlow and changes it in two ways: marking a story watched in
 * the messaging store, and, for forced opens only, counting down until closing is allowed. The
 * store is created lazily on first use. The class itself never sets the stories or isForceOpen;
 * mutableState is internal, so other code in the module can.
 */
package su.quaretec.proxyutility.feature.stories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import su.quaretec.proxyutility.extension.update
import su.quaretec.proxyutility.firebase.FirebaseMessagingStore
import su.quaretec.proxyutility.interfaces.StateHolder

internal class StoriesViewModel : ViewModel(), StateHolder<StoriesState> {

    private val messagingStore by lazy { FirebaseMessagingStore.getInstance() }
    internal val mutableState = MutableStateFlow(StoriesState(persistentListOf(), false, 0))

    override val state: StateFlow<StoriesState> = mutableState.asStateFlow()

    fun watchMessage(index: Int) {
        viewModelScope.launch {
            // The index is read when the coroutine runs and must fall within the current stories
            // list, or the lookup throws IndexOutOfBoundsException.
            messagingStore.watchMessage(state.value.stories[index].id.value)
        }
    }

    /** A forced open enables close only after [CLOSE_DELAY_SECONDS], counted down once a second. */
    fun startCloseCountdown() {
        if (!state.value.isForceOpen) return
        viewModelScope.launch {
            // Emits 5, 4, 3, 2, 1, 0 one second apart, so close becomes enabled about five seconds
            // after the call; no delay follows 0. Each call starts its own loop.
            for (seconds in CLOSE_DELAY_SECONDS downTo 0) {
                mutableState.update { it.copy(secondsUntilCloseEnable = seconds) }
                if (seconds > 0) delay(1000)
            }
        }
    }

    companion object {
        const val CLOSE_DELAY_SECONDS = 5
    }
}
