package su.quaretec.proxyutility.feature.send_to_tv

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import su.quaretec.proxyutility.dto.SocketServerInfo

data class SendToTVState(
    val socketServerInfo: SocketServerInfo,
    val configList: ImmutableList<ConfigItem>,
    val checkedList: ImmutableSet<ConfigItem>,
    val dataToSend: ImmutableSet<String>?
) {

    /**
     * Computed once per instance; copy() builds a new instance, so it stays current.
     */
    val hasCheckedItems: Boolean = checkedList.isNotEmpty()

}
