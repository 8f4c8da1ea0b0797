/*
 * Holds the send-to-TV screen data: the target server, the cached config groups, the checked items
 * and an optional set of strings to send. hasCheckedItems is computed once, when the object is
 * constructed.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter.CheckArg

data class SendToTVState(
    val socketServerInfo: SocketServerInfo,
    val configList: ImmutableList<ConfigGroupsCache>,
    val checkedList: ImmutableSet<CheckArg>,
    val dataToSend: ImmutableSet<String>?
) {

    val hasCheckedItems: Boolean = checkedList.isNotEmpty()

}
