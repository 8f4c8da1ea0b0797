/*
 * Copies the groups into fresh server lists, sorts each group's servers by the stored sort
 * preference, moves the pinned group to the front collapsed, and publishes the result. Sorting
 * touches only the copied lists.
 */
package su.quaretec.proxyutility.viewmodel

import androidx.lifecycle.MutableLiveData
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.dto.ServersCache
import su.quaretec.proxyutility.dto.enums.EConfigSortType
import unnamed.ConfigItemMapper

suspend fun updateListAction(
    subscriptions: List<ConfigGroupsCache>,
    model: MainViewModel,
    data: MutableLiveData<List<ConfigGroupsCache>>,
) {
    var list = subscriptions.map {
        it.copy(
            subscription = it.subscription,
            servers = it.servers.mapTo(ArrayList<ServersCache>(it.servers.size), ConfigItemMapper(8)),
        )
    }
    // A missing storage or a value that matches no entry's value falls back to UNSORTED.
    when (model.storage()?.decodeString("pref_subscription_config_sort_type").let {
        EConfigSortType.entries.firstOrNull { t -> t.value == it }
    } ?: EConfigSortType.UNSORTED) {
        EConfigSortType.UNSORTED -> {}
        // Groups with zero or one server are skipped, and the stable sort keeps equal pings in
        // their mapped order.
        EConfigSortType.PING -> list.forEach { if (it.servers.size > 1) it.servers.sortBy { s -> s.ping } }
        EConfigSortType.ALPHABET -> list.forEach { if (it.servers.size > 1) it.servers.sortBy { s -> s.remarks } }
    }
    // The pinned subscription is collapsed and moved to the top of the list
    model.prefsStorage.prefs.getString("pinSubIdInStorage", null)?.let { pin ->
        when {
            // A single group is collapsed even when its subId does not match the pin.
            list.size == 1 -> list = list.toMutableList().apply { this[0] = this[0].copy(expanded = false) }
            list.size > 1 -> {
                val idx = list.indexOfFirst { it.subId == pin }
                // Example: a pin at index 2 of [A,B,C,D] gives [C collapsed,A,B,D], and a pin that
                // is not found (index -1) leaves the list as it is.
                if (idx >= 0) list = ArrayList<ConfigGroupsCache>().apply {
                    add(list[idx].copy(expanded = false))
                    addAll(list.take(idx))
                    addAll(list.drop(idx + 1))
                }
            }
        }
    }
    // setValue must run on the main thread.
    data.value = list
}
