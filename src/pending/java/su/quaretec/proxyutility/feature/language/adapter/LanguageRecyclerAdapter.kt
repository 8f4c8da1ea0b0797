/*
 * RecyclerView adapter for the language list, diffing submitted lists through AsyncListDiffer with
 * LanguageDiffCallback. A full bind sets the row's name, its active or inactive icon, the click
 * callback and the divider. It also requests focus on the row matching selectedKey or on row 0,
 * and stores a focus action for an active row. A partial bind carrying an update payload resubmits
 * the current list. Each view holder owns a LanguageViewHolderDPadFocusManager tied back to this
 * adapter.
 */
package su.quaretec.proxyutility.feature.language.adapter

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.databinding.ItemRecyclerLanguageBinding
import su.quaretec.proxyutility.dto.LanguageData
import su.quaretec.proxyutility.feature.language.focus.LanguageViewHolderDPadFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus

class LanguageRecyclerAdapter(
    private val selectedKey: String?,
    private val activeIcon: Drawable,
    private val inactiveIcon: Drawable,
    private val onItemClick: (LanguageData) -> Unit,
) : RecyclerView.Adapter<LanguageRecyclerAdapter.LanguageViewHolder>() {

    private val differ = AsyncListDiffer(this, LanguageDiffCallback())

    /**
     * Empty until an active row is bound; each active bind replaces it, so it targets the most
     * recently bound active row.
     */
    var embeddedFocusAction: (() -> Unit) = {}

    override fun getItemCount(): Int = differ.currentList.size

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val item = differ.currentList[position]
        holder.focusManager.refreshFocus()
        val binding = holder.binding

        binding.languageName.text = item.name

        if (item.isActive) {
            binding.languageActivated.setImageDrawable(activeIcon)
            embeddedFocusAction = { binding.container.requestFocus() }
        } else {
            binding.languageActivated.setImageDrawable(inactiveIcon)
        }

        binding.container.setOnClickListener { onItemClick(item) }

        when {
            // The first matching branch wins, so a row whose code equals selectedKey requests
            // focus. Row 0 also requests focus whenever it is bound, even if the selected row is
            // elsewhere in the list.
            selectedKey == item.code -> binding.container.requestFocus()
            position == 0 -> binding.container.requestFocus()
        }

        // Only the last row hides its divider; INVISIBLE still keeps the divider's space in the
        // layout.
        if (position == itemCount - 1) {
            binding.divider.visibility = View.INVISIBLE
        } else {
            binding.divider.visibility = View.VISIBLE
        }
    }

    override fun onBindViewHolder(
        holder: LanguageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Only the newest payload is read, and a payload is assumed to always be a Bundle.
            val bundle = payloads.last() as Bundle
            if (bundle.getBoolean("update")) {
                differ.submitList(differ.currentList, null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val binding = ItemRecyclerLanguageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return LanguageViewHolder(binding)
    }

    inner class LanguageViewHolder(
        val binding: ItemRecyclerLanguageBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        val focusManager = object : LanguageViewHolderDPadFocusManager(binding) {
            override val adapter: LanguageRecyclerAdapter = this@LanguageRecyclerAdapter
        }
    }
}
