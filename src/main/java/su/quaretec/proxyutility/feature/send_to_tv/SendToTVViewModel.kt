package su.quaretec.proxyutility.feature.send_to_tv

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.koin.java.KoinJavaComponent
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter.CheckArg
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.StorageUtil

/**
 * State of the phone's send-to-TV dialog: the TV's socket from the scanned link
 * ("socket_server_info" argument), the groups to pick from and what is checked.
 */
class SendToTVViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    val mutableState = MutableStateFlow(
        SendToTVState(
            socketServerInfo = savedStateHandle["socket_server_info"]!!,
            configList = persistentListOf(),
            checkedList = persistentSetOf(),
            dataToSend = null,
        )
    )
    val stateFlow: StateFlow<SendToTVState> = mutableState

    var stateMonitoringJob: Job? = null

    val storageLazy = lazy { StorageUtil() }

    private val client by lazy { KoinJavaComponent.get<SendToTVClient>(SendToTVClient::class.java) }

    /**
     * A checked group goes as its subscription URL, otherwise each checked server as its link; the
     * lines are kept for a retry through the API.
     */
    suspend fun sendToTv(): SendToTvResult {
        val state = stateFlow.value
        val lines = state.configList.flatMap { group ->
            val url = group.subscriptionItem?.url?.takeIf { CheckArg.SubId(group.subId) in state.checkedList }
            url?.let { listOf(it) }
                ?: group.configs.filter { CheckArg.GuId(it.guid) in state.checkedList }.mapNotNull { HappConfigManager.getLink(it.guid) }
        }.toImmutableSet()
        mutableState.update { it.copy(dataToSend = lines) }
        if (lines.isEmpty()) return SendToTvResult.UnknownError
        return client.sendDataToServerViaSocket(state.socketServerInfo, lines.toTypedArray()).fold(
            onSuccess = { SendToTvResult.Success },
            onFailure = { SendToTvResult.SocketSendError(R.string.send_to_tv_failed_to_send) },
        )
    }

    suspend fun sendViaApi(): SendToTvResult {
        val state = stateFlow.value
        return client.sendDataToServerViaApi(state.socketServerInfo, state.dataToSend.orEmpty().toTypedArray())
    }
}
