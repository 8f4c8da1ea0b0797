/*
 * Makes serverId the selected server. It stores the id under SELECTED_SERVER, clears the flag on
 * the previous server, sets it on the new one and publishes configGroupList. Nothing happens when
 * serverId is already the stored selection.
 */
package su.quaretec.proxyutility.viewmodel

import android.text.TextUtils

class SelectServerAction(
    private val viewModel: MainViewModel,
    private val serverId: String
) {
    suspend fun run() = with(viewModel) {
        val lastSelectedGuid = mmkv()?.decodeString("SELECTED_SERVER")

        if (serverId != lastSelectedGuid) {
            viewModel.mmkv()?.encode("SELECTED_SERVER", serverId)

            // An empty or missing previous id means there is no old server to unselect.
            if (!TextUtils.isEmpty(lastSelectedGuid) && lastSelectedGuid != null) {
                val (last_index_group, last_index_server) = findIndexes(lastSelectedGuid)
                // Any index below zero skips the flag change, so an id that is not found in the
                // list is ignored.
                if (last_index_group > -1 && last_index_server > -1) {
                    val server = configGroupList[last_index_group].servers[last_index_server]
                    // remove frome old
                    server.setSelected(false)
                }
            }

            val (index_group, index_server) = findIndexes(serverId)
            if (index_group > -1 && index_server > -1) {
                val current_server = configGroupList[index_group].servers[index_server]
                current_server.setSelected(true)
            }

            liveConfigGroups.postValue(configGroupList)
        }
    }


}
