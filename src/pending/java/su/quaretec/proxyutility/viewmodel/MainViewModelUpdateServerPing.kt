/*
 * Saves a server's ping into its persisted affiliation record, refreshes that server in the
 * model's groups and republishes them, then counts it off the pending set.
 */
package su.quaretec.proxyutility.viewmodel

import com.google.gson.Gson
import su.quaretec.proxyutility.dto.ServerAffiliationInfo
import su.quaretec.proxyutility.util.MmkvManager
import unnamed.DefaultUnbindAction

suspend fun updateServerPing(
    pingTime: Long,
    guid: String,
    model: MainViewModel,
) {
    if (guid.isNotBlank()) {
        // With no stored record, a fresh record starting from 0L is created before the ping is
        // set.
        val aff = MmkvManager.load(guid) ?: ServerAffiliationInfo(0L)
        aff.ping = pingTime
        MmkvManager.storage()?.encode(guid, Gson().toJson(aff))
    }

    val (groupPos, childPos) = model.findServerPosition(guid)
    // A position of -1 means the guid is in no group, so nothing is republished.
    if (groupPos > -1 && childPos > -1) {
        model.groups[groupPos].servers[childPos].affiliation = MmkvManager.load(guid)
        model.groupsLiveData.value = model.groups
    }

    // Once every pending server has reported, run the callback and reset it
    if (model.pendingGuids.contains(guid)) {
        model.pendingGuids.remove(guid)
        // The callback runs only when the last pending guid is removed.
        if (model.pendingGuids.isEmpty()) {
            model.onPendingDone()
            model.onPendingDone = DefaultUnbindAction(13)
        }
    }
}
