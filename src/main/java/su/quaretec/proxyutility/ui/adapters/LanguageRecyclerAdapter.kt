/*
 * Shows a list of LanguageData rows in a RecyclerView, whose list is held by an AsyncListDiffer
 * that diffs each submitted list against the current one. When an item's isActive changes, the
 * diff produces an "update" payload, and the payload bind answers by resubmitting a copy of the
 * current list. A full bind fills in the name, the activation icon, the click callback, TV focus
 * behaviour and the divider. While binding the active row it also stores a focus action in
 * focusActiveRow, which callers can invoke later.
 */
package su.quaretec.proxyutility.ui.adapters

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.databinding.ItemRecyclerLanguageBinding
import su.quaretec.proxyutility.dto.LanguageData
import su.quaretec.proxyutility.extension.isTv

class LanguageRecyclerAdapter(
    val activatedIcon: Drawable,
    val inactiveIcon: Drawable,
    val onItemClick: (LanguageData) -> Unit
) : RecyclerView.Adapter<LanguageRecyclerAdapter.LanguageViewHolder>() {

    /**
     * Items count as the same only when fully equal, while contents compare isActive alone;
     * getChangePayload returns null unless isActive differs, so a change without a payload gets a
     * plain full rebind.
     */
    private val diffUtil = object : DiffUtil.ItemCallback<LanguageData>() {
        override fun areItemsTheSame(oldItem: LanguageData, newItem: LanguageData): Boolean =
            oldItem == newItem

        override fun areContentsTheSame(oldItem: LanguageData, newItem: LanguageData): Boolean =
            oldItem.isActive == newItem.isActive

        override fun getChangePayload(oldItem: LanguageData, newItem: LanguageData): Any? {
            val diff = Bundle()

            if (oldItem.isActive != newItem.isActive)
                diff.putBoolean("update", true)

            return if (diff.isEmpty) null
            else diff
        }
    }

    /**
     * Callers replace the list through differ.submitList, and the diffing runs off the main thread
     * before the adapter is notified.
     */
    val differ = AsyncListDiffer(this, diffUtil)

    override fun getItemCount(): Int = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val binding = ItemRecyclerLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return LanguageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            // Only the first payload is read, and the cast relies on getChangePayload being the
            // only source of payloads.
            val payload = payloads.first() as Bundle
            val listCopy = ArrayList(differ.currentList)

            // An activation change resubmits a copy of the current list
            if (payload.getBoolean("update")) {
                differ.submitList(listCopy, null)
            }
        } else onBindViewHolder(holder, position)
    }

    /**
     * Stays a no-op until an active row is bound, and then holds focus on the container of the
     * most recently bound active row.
     */
    var focusActiveRow: () -> Unit = {}

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val currentItem = differ.currentList[position]
        val binding = holder.binding

        binding.languageName.text = currentItem.name

        if (currentItem.isActive) {
            binding.languageActivated.apply {
                setImageDrawable(activatedIcon)
                focusActiveRow = { binding.container.requestFocus() }
            }
        } else binding.languageActivated.setImageDrawable(inactiveIcon)

        binding.container.apply {
            // Rows take focus in touch mode only on TV, so D-pad navigation can land on them.
            isFocusableInTouchMode = context.isTv()
            setOnClickListener { onItemClick(currentItem) }
        }

        // Every bind of position 0 requests focus, so the first row takes focus each time it is
        // rebound.
        if (position == 0) binding.container.requestFocus()
        // The divider is hidden only on the last row; with 3 items, position 2 hides it while
        // positions 0 and 1 show it.
        binding.divider.isInvisible = position == itemCount - 1
    }

    class LanguageViewHolder(val binding: ItemRecyclerLanguageBinding) : RecyclerView.ViewHolder(binding.root)
}
