/*
 * Shows geo-file search entries in a RecyclerView, with an AsyncListDiffer working out list
 * changes off the main thread and matching rows by name. A full bind sets the text, style, click
 * handler and divider of a row. A change in isSelected only yields a Bundle payload: the partial
 * bind restyles the row, then submits a new list, which comes from the view model's filterItems()
 * when viewModel is set and is a copy of the current list otherwise. Both viewModel and activity
 * are assigned from outside after construction, and without activity no text styling is applied.
 */
package su.quaretec.proxyutility.ui.adapters

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ItemRecyclerGeofileBinding
import su.quaretec.proxyutility.dto.GeoFileSearchCache
import su.quaretec.proxyutility.ui.RoutingSettingsEditSearchActivity
import su.quaretec.proxyutility.viewmodel.RoutingSettingsEditSearchViewModel

class GeoFileSearchRecyclerAdapter(private val clickListener: (String) -> Unit) :
    RecyclerView.Adapter<GeoFileSearchRecyclerAdapter.GeoFileSearchViewHolder>() {
    var viewModel: RoutingSettingsEditSearchViewModel? = null
    var activity: RoutingSettingsEditSearchActivity? = null
    val differ =
        AsyncListDiffer(this, object : DiffUtil.ItemCallback<GeoFileSearchCache>() {

            override fun areItemsTheSame(
                cache1: GeoFileSearchCache,
                cache2: GeoFileSearchCache
            ): Boolean {
                // Rows count as the same item when their names match, so two entries sharing a
                // name are treated as one item across list updates.
                return cache1.name == cache2.name
            }

            override fun areContentsTheSame(
                cache1: GeoFileSearchCache,
                cache2: GeoFileSearchCache
            ): Boolean {
                // Relies on GeoFileSearchCache's equals; only items that already matched by name
                // get here.
                return cache1 == cache2
            }

            override fun getChangePayload(
                cache1: GeoFileSearchCache,
                cache2: GeoFileSearchCache
            ): Any? {
                val payload = Bundle()
                // Only a change in isSelected gives a payload. Any other content change returns
                // null, which RecyclerView turns into a bind with no payloads and so a full
                // rebind.
                if (cache1.isSelected != cache2.isSelected) payload.putBoolean("update", true)

                return if (payload.isEmpty) null
                else payload
            }
        })

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GeoFileSearchViewHolder {
        val binding =
            ItemRecyclerGeofileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GeoFileSearchViewHolder(binding)
    }

    override fun onBindViewHolder(holder: GeoFileSearchViewHolder, position: Int) {
        val currentCache = differ.currentList[position]

        holder.binding.geoFileValueName.text = currentCache.name
        applyTextStyle(holder.binding.geoFileValueName, currentCache.isSelected, currentCache.isDelimiter)

        // Disabled rows get no click listener, and lose one a recycled holder still has.
        if (!currentCache.isDelimiter) holder.binding.geoFileValueName.setOnClickListener {
            clickListener(currentCache.name)
        } else holder.binding.geoFileValueName.setOnClickListener(null)
        // Hides the divider under the last row only.
        holder.binding.divider.visibility = if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE
    }

    override fun onBindViewHolder(
        holder: GeoFileSearchViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val currentCache = differ.currentList[position]
        // The style is applied before the payloads are checked, so every partial bind restyles the
        // row, whatever the payload holds.
        applyTextStyle(holder.binding.geoFileValueName, currentCache.isSelected, currentCache.isDelimiter)
        if (payloads.isNotEmpty()) {
            val bundle = payloads.first() as Bundle
            if (bundle.getBoolean("update")) {
                // Each selection change pulls a freshly filtered list from the view model. The
                // differ compares it with the current list and sends out any further updates.
                val itemList = viewModel?.filterItems()
                if (itemList != null) {
                    val list: MutableList<GeoFileSearchCache> =
                        itemList.toMutableList()
                    differ.submitList(list)
                } else {
                    // A new list instance is submitted because AsyncListDiffer ignores a
                    // submitList call that passes the same list object it already holds.
                    differ.submitList(differ.currentList.toMutableList())
                }
            }
        } else {
            // An empty payload list means a full rebind through the two-argument overload.
            onBindViewHolder(holder, position)
        }
    }

    class GeoFileSearchViewHolder(val binding: ItemRecyclerGeofileBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * The checks are ordered: disabled wins over selected. The disabled branch sets only the
     * colour, so the row keeps whatever typeface it had before, e.g. bold from an earlier selected
     * binding of a recycled holder.
     */
    private fun applyTextStyle(view: TextView, isSelected: Boolean, isDisabled: Boolean) {
        activity?.let {
            if (isDisabled) {
                view.setTextColor(ContextCompat.getColor(it, R.color.colorHintGray))
            } else if (isSelected) {
                view.setTextColor(ContextCompat.getColor(it, R.color.colorGeoSelected))
                view.setTypeface(null, Typeface.BOLD)
            } else {
                view.setTextColor(ContextCompat.getColor(it, R.color.colorTitleDialog))
                view.setTypeface(null, Typeface.NORMAL)
            }
        }
    }
}
