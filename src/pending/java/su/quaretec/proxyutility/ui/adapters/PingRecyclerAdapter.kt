/*
 * Lists ping types and marks the active one with activeIcon and the rest with inactiveIcon, using
 * the two drawables passed in. Binding the active row stores in pingAction a lambda that switches
 * that row's icon to inactive, for the caller to run later. A change in isActive yields an
 * "update" payload handled in the partial bind. Any bind without payloads is a full bind, and
 * tapping a row passes its PingTypeData to the constructor callback.
 */
package su.quaretec.proxyutility.ui.adapters

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.databinding.ItemRecyclerPingBinding
import su.quaretec.proxyutility.dto.PingTypeData
import su.quaretec.proxyutility.extension.isTv

class PingRecyclerAdapter(
    private val activeIcon: Drawable,
    private val inactiveIcon: Drawable,
    private val clickListener: (PingTypeData) -> Unit
) : RecyclerView.Adapter<PingRecyclerAdapter.PingViewHolder>() {
    // Set while binding the active item; acts on that item's views
    var pingAction: () -> Unit = {}

    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<PingTypeData>() {

        override fun areItemsTheSame(
            oldData: PingTypeData,
            newData: PingTypeData
        ): Boolean {
            // Items are matched by isActive rather than by any name or key. With [A active, B
            // inactive, C inactive], B and C each count as the same item as any other inactive
            // entry.
            return oldData.isActive == newData.isActive
        }

        override fun areContentsTheSame(
            oldData: PingTypeData,
            newData: PingTypeData
        ): Boolean {
            return oldData == newData
        }

        override fun getChangePayload(
            oldData: PingTypeData,
            newData: PingTypeData
        ): Any? {
            val payload = Bundle()
            if (oldData.isActive != newData.isActive) payload.putBoolean("update", true)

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
    ): PingViewHolder {
        val binding =
            ItemRecyclerPingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PingViewHolder, position: Int) {
        val data = differ.currentList[position]
        with(holder.binding) {
            val isTv = root.context.isTv()
            // The row can take focus in touch mode only on a TV.
            container.isFocusableInTouchMode = isTv

            pingName.text = data.name

            if (data.isActive) {
                pingActivated.setImageDrawable(activeIcon)
                // The lambda captures this holder's image view. When run, it changes whichever row
                // that holder is showing at that moment.
                pingAction = { pingActivated.setImageDrawable(inactiveIcon) }
            } else pingActivated.setImageDrawable(inactiveIcon)

            container.setOnClickListener { clickListener(data) }

            // The divider is reset to visible first because holders are recycled. Position 0 takes
            // focus and, through the else, keeps its divider even when it is also the last row.
            divider.visibility = View.VISIBLE
            if (position == 0) container.requestFocus()
            else if (position == itemCount - 1) divider.visibility = View.INVISIBLE
        }
    }

    override fun onBindViewHolder(
        holder: PingViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Partial binds never touch the views. A Bundle without "update" does nothing, and only an
        // empty payload list rebinds fully.
        if (payloads.isNotEmpty()) {
            val bundle = payloads.first() as Bundle
            if (bundle.getBoolean("update")) {
                differ.submitList(differ.currentList)
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    class PingViewHolder(val binding: ItemRecyclerPingBinding) : RecyclerView.ViewHolder(binding.root)
}
