/*
 * RecyclerView adapter that lists server sort options, each row showing a name and an active or
 * inactive icon. Lists go through the public AsyncListDiffer, which matches rows by equality and
 * reports an activation change as a Bundle payload. The payload path submits the current list
 * again instead of rebinding the row. Tapping a row calls onServerSelected, then runs
 * pendingAction, the closure recorded by the most recently bound activated row.
 */
package su.quaretec.proxyutility.ui.adapters

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ItemRecyclerSortServerBinding
import su.quaretec.proxyutility.dto.ServerSortData
import su.quaretec.proxyutility.extension.isTv

class SortServerRecyclerAdapter(
    private val activeIcon: Drawable,
    private val inactiveIcon: Drawable,
    private val onServerSelected: (ServerSortData) -> Unit
) : RecyclerView.Adapter<SortServerRecyclerAdapter.SortServerViewHolder>() {


    class SortServerViewHolder(val binding: ItemRecyclerSortServerBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Items count as the same only when fully equal, and contents compare only isActivated. So an
     * item that changes in any field is treated as a removal plus an insertion.
     */
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<ServerSortData>() {
        override fun areItemsTheSame(oldItem: ServerSortData, newItem: ServerSortData): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: ServerSortData,
            newItem: ServerSortData
        ): Boolean {
            return oldItem.isActivated == newItem.isActivated
        }

        /**
         * Returns a Bundle holding "update" only when activation flipped. Returning null makes
         * RecyclerView bind the row fully with empty payloads.
         */
        override fun getChangePayload(oldItem: ServerSortData, newItem: ServerSortData): Any? {
            val bundle = Bundle()

            if (oldItem.isActivated != newItem.isActivated)
                bundle.putBoolean("update", true)

            if (bundle.isEmpty)
                return null
            return bundle
        }
    })

    /**
     * Shared by all rows: each bind of an activated row overwrites it, and every row's click runs
     * whatever it holds at that moment.
     */
    private var pendingAction: (() -> Unit) = {}

    override fun getItemCount(): Int = differ.currentList.size
    override fun onBindViewHolder(holder: SortServerViewHolder, position: Int) =
        bindItem(position, holder)


    private fun bindItem(position: Int, holder: SortServerViewHolder) {
        holder.binding.apply {
            val item = differ.currentList[position]

            // Rows are focusable in touch mode only on a TV.
            container.isFocusableInTouchMode = root.context.isTv()
            sortServerName.text = item.name

            if (item.isActivated) {
                sortServerActivated.setImageDrawable(activeIcon)
                // When run, this keeps the active row's container focusable but removes its
                // background and click handling.
                pendingAction = {
                    container.isFocusableInTouchMode = true
                    container.isFocusable = true

                    container.background = null
                    container.setOnClickListener(null)
                    container.isClickable = false
                }
            } else
                sortServerActivated.setImageDrawable(inactiveIcon)


            container.setOnClickListener {
                onServerSelected(item)
                pendingAction()
            }

            // The last row hides its divider; INVISIBLE keeps the row height the same as the other
            // rows.
            if (position == itemCount - 1) {
                divider.visibility = View.INVISIBLE
            } else {
                divider.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortServerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recycler_sort_server, parent, false)
        // The cast throws unless the item root is a ConstraintLayout; that same view is passed as
        // both root and container to the binding.
        val layout = view as ConstraintLayout

        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val divider = ViewBindings.findChildViewById<View>(view, R.id.divider)
            ?: missingView(R.id.divider)
        val activated = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.sort_server_activated)
            ?: missingView(R.id.sort_server_activated)
        val name = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.sort_server_name)
            ?: missingView(R.id.sort_server_name)

        return SortServerViewHolder(
            ItemRecyclerSortServerBinding(layout, layout, divider, activated, name)
        )
    }

    override fun onBindViewHolder(
        holder: SortServerViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        if (payloads.isNotEmpty()) {
            // Only the first payload is read, and it must be the Bundle built in getChangePayload.
            val bundle = payloads.first() as Bundle
            if (bundle.getBoolean("update"))
                // On an activation change the current list is submitted again and this row is not
                // rebound here.
                differ.submitList(differ.currentList, null)
            return
        }
        bindItem(position, holder)
    }
}
