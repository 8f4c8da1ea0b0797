/*
 * Lists app entries with an icon, name, package name and checkbox, diffing them off the main
 * thread by package name. A change in checkState alone produces a "select" payload, so only the
 * checkbox is updated. Any other change, or a payload that is not a Bundle, goes through a full
 * bind instead. Tapping the container or the row itself passes the whole AppInfo to the
 * constructor callback.
 */
package su.quaretec.proxyutility.ui.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.databinding.ItemRecyclerPerAppProxyBinding
import su.quaretec.proxyutility.dto.AppInfo
import su.quaretec.proxyutility.extension.isTv

class PerAppProxyAdapter(
    private val clickListener: (AppInfo) -> Unit
) :
    RecyclerView.Adapter<PerAppProxyAdapter.PerAppProxyViewHolder>() {
    val differ =
        AsyncListDiffer(this, object : DiffUtil.ItemCallback<AppInfo>() {
            override fun areItemsTheSame(oldInfo: AppInfo, newInfo: AppInfo): Boolean {
                // Package name is the identity key, so an entry with a changed name or icon is
                // updated in place rather than removed and re-added.
                return oldInfo.packageName == newInfo.packageName
            }

            override fun areContentsTheSame(oldInfo: AppInfo, newInfo: AppInfo): Boolean {
                return oldInfo == newInfo
            }

            override fun getChangePayload(oldInfo: AppInfo, newInfo: AppInfo): Any? {
                val payload = Bundle()

                // Only checkState differences are reported. Other changes return null and cause a
                // full rebind.
                if (oldInfo.checkState != newInfo.checkState) payload.putBoolean("select", true)

                return if (payload.isEmpty) null
                else payload
            }
        })

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PerAppProxyViewHolder {
        val binding = ItemRecyclerPerAppProxyBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PerAppProxyViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PerAppProxyViewHolder, position: Int) {
        val appInfo = differ.currentList[position]
        with(holder.binding) {
            val isTv = root.context.isTv()

            icon.setImageDrawable(appInfo.icon)
            // The box is checked only when checkState equals 1. Any other value, e.g. 0 or 2,
            // shows it unchecked.
            checkBox.isChecked = appInfo.checkState == 1
            packageName.text = appInfo.packageName
            // Marked apps get a "* " prefix, so "Maps" is shown as "* Maps".
            name.text = if (appInfo.isMarked) "* %1s".format(appInfo.appName) else appInfo.appName
            // The row can take focus in touch mode only on a TV.
            container.isFocusableInTouchMode = isTv
            container.setOnClickListener { clickListener(appInfo) }
            // The same callback is set on both the inner container and the row view, so a tap on
            // either reports this entry.
            holder.itemView.setOnClickListener { clickListener(appInfo) }
            // With a single item its divider stays, because position 0 is also the last
            // position.
            if (position == 0) container.requestFocus()
            divider.visibility = if (position != 0 && position == itemCount - 1) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onBindViewHolder(
        holder: PerAppProxyViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val payload = payloads.firstOrNull() as? Bundle
        // A Bundle without "select" leaves the row untouched. Only a missing or non-Bundle first
        // payload falls through to the full bind.
        payload?.let {
            if (it.getBoolean("select")) {
                val appInfo = differ.currentList[position]
                holder.binding.checkBox.isChecked = appInfo.checkState == 1
            }
        } ?: onBindViewHolder(holder, position)
    }

    class PerAppProxyViewHolder(val binding: ItemRecyclerPerAppProxyBinding) :
        RecyclerView.ViewHolder(binding.root)
}
