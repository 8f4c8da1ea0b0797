/*
 * Tells DiffUtil how configuration rows relate: two items are the same row when their servers
 * cache keys match, and their contents match only when the whole items are equal. For a changed
 * row it builds a payload that flags a server update when the enabled state, the affiliation info
 * or its timestamp differs.
 */
package su.quaretec.proxyutility.ui.adapters

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil

class ConfigItemDiffCallback: DiffUtil.ItemCallback<ConfigRecyclerAdapter.Item>() {
    override fun areItemsTheSame(oldItem: ConfigRecyclerAdapter.Item, newItem: ConfigRecyclerAdapter.Item): Boolean {
        return oldItem.serversCache.key == newItem.serversCache.key
    }

    override fun areContentsTheSame(
        oldItem: ConfigRecyclerAdapter.Item,
        newItem: ConfigRecyclerAdapter.Item
    ): Boolean {
        return oldItem == newItem
    }

    // The payload asks for a partial rebind of the server row only.
    override fun getChangePayload(oldItem: ConfigRecyclerAdapter.Item, newItem: ConfigRecyclerAdapter.Item): Any? {
        val bundle = Bundle()
        if (oldItem.serversCache.isEnabled != newItem.serversCache.isEnabled || oldItem.serversCache.affiliationInfo != newItem.serversCache.affiliationInfo || oldItem.serversCache.affiliationInfo?.timestamp != newItem.serversCache.affiliationInfo?.timestamp) {
            bundle.putBoolean("updateServer", true)
        }
        // An empty bundle is returned as null, so DiffUtil falls back to a full rebind of the row
        // instead of a partial one.
        return if(bundle.isEmpty) null else bundle
    }
}
