/*
 * Shows route profiles in a RecyclerView, fed by an AsyncListDiffer of RouteSettingsCache items.
 * Each bound holder is recorded under its profile name. After each full bind or flagged payload,
 * refreshHolders rereads the repository's active profile and geo warning for every recorded
 * holder, drops holders whose name has left the list, and hides the divider only on the holder
 * with the largest adapter position. The edit button hands its item to onItemClick, while the
 * activate button writes the active profile straight to the repository.
 */
package su.quaretec.proxyutility.feature.routing.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.databinding.ItemRecyclerProfileBinding
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.util.RouteSettingsRepository

internal class ProfilesRecyclerAdapter(
    private val activeIcon: Int,
    private val inactiveIcon: Int,
    private val onItemClick: (RouteSettingsCache) -> Unit
) : RecyclerView.Adapter<ProfilesRecyclerAdapter.ProfilesRulesViewHolder>() {

    /**
     * This is read once, when the adapter is built, so HappApplication.instance must already be
     * set by then.
     */
    private val repository: RouteSettingsRepository = HappApplication.instance.routeSettingsRepository

    internal val differ = AsyncListDiffer(
        this@ProfilesRecyclerAdapter,
        object : DiffUtil.ItemCallback<RouteSettingsCache>() {
            // Items match only when they are equal. An item whose equals result changes is
            // therefore reported as a removal plus an insert, not as a change.
            override fun areItemsTheSame(
                oldItem: RouteSettingsCache,
                newItem: RouteSettingsCache
            ): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(
                oldItem: RouteSettingsCache,
                newItem: RouteSettingsCache
            ): Boolean {
                // For items that match, only the name decides whether the row needs to be rebound.
                return oldItem.name == newItem.name
            }

            override fun getChangePayload(
                oldItem: RouteSettingsCache,
                newItem: RouteSettingsCache
            ): Any? {
                // A name change yields a Bundle flagged "update", which the payload
                // onBindViewHolder turns into a refresh of the tracked holders. A null payload
                // makes the adapter do a full bind instead.
                return if (oldItem.name == newItem.name) {
                    null
                } else {
                    Bundle().apply {
                        putBoolean("update", true)
                    }
                }
            }
        }
    )

    /**
     * Holds the bound holders by profile name, in insertion order. refreshHolders rebuilds this
     * map on every pass and keeps only names still in the list, and its first entry seeds the
     * search for the last divider.
     */
    private var viewHoldersByKey = LinkedHashMap<String, ProfilesRulesViewHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfilesRulesViewHolder {
        return ProfilesRulesViewHolder(
            ItemRecyclerProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(
        holder: ProfilesRulesViewHolder,
        position: Int
    ) {
        holder.binding.apply {
            // On TV, both buttons are made focusable in touch mode so they can take focus there.
            val isTv = this.root.context.isTv()
            val cache = differ.currentList[position]

            profileName.text = cache.name

            profileEdit.isFocusableInTouchMode = isTv
            profileEdit.setOnClickListener {
                cache.let(onItemClick)
            }

            profileActivated.isFocusableInTouchMode = isTv
            profileActivated.setOnClickListener {
                // Only the repository changes here. Icons on other rows update the next time a
                // bind or a refresh pass runs over them.
                repository.setActiveProfile(cache.name)
            }

            profileActivated.setImageResource(
                if (repository.activeProfileName() == cache.name) {
                    activeIcon
                } else {
                    inactiveIcon
                }
            )
            // Hides the divider on the row bound at the last position, for example position 4 when
            // itemCount is 5. It is never set back to visible here; refreshHolders does that for
            // tracked rows.
            if (itemCount == position + 1) {
                divider.visibility = View.INVISIBLE
            }

            profileWarning.visibility = if (repository.shouldShowGeoWarning(cache)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // A recycled holder is taken off the name it showed before.
            viewHoldersByKey.values.remove(holder)
            // Two rows with the same name share one key, so only the holder bound last stays
            // tracked.
            viewHoldersByKey[cache.name] = holder

            // Every bind refreshes all tracked rows, so a new active profile shows on every
            // visible row as soon as any row binds.
            refreshHolders(differ.currentList)
        }
    }

    override fun onBindViewHolder(
        holder: ProfilesRulesViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the first payload is read, and it is cast to Bundle, the only payload type
        // getChangePayload produces.
        if (payloads.isNotEmpty()) {
            val bundle = payloads.first() as Bundle
            if (bundle.getBoolean("update")) {
                val list = differ.currentList
                differ.submitList(list, null)
                refreshHolders(list)
            }
        } else {
            // Empty payloads fall back to a full rebind.
            onBindViewHolder(holder, position)
        }
    }

    // Drops holders whose profile is gone, refreshes the rest and hides the divider of the last one.
    private fun refreshHolders(list: List<RouteSettingsCache>) {
        // Nothing happens until at least one holder has been bound.
        if (viewHoldersByKey.isNotEmpty()) {
            // The comparison starts from the first tracked entry. The holder with the largest position
            // ends with a hidden divider.
            var maxBottomDividerHolder = (viewHoldersByKey.entries.first().key to viewHoldersByKey.entries.first().value.bindingAdapterPosition)

            // Read once so that every row in this pass is compared against the same active name.
            val actualProfile = repository.activeProfileName()

            viewHoldersByKey
                .map { entry ->
                    val key = entry.key
                    val value = entry.value
                    // Names missing from the list map to null and are filtered out, so their
                    // holders are no longer tracked.
                    val actualItem = list.find { it.name == key }
                        ?: return@map null
                    Pair<RouteSettingsCache, ProfilesRulesViewHolder>(
                        actualItem,
                        value
                    )
                }
                .filterNotNull()
                .onEach { (cache, holder) ->
                    with(holder.binding) {
                        val bottom = holder.bindingAdapterPosition
                        // If the tracked holders sit at positions 2, 0 and 5 and the first entry
                        // is at 2, the pair ends as the name at 5. A holder with no position (-1)
                        // never wins.
                        if (bottom > maxBottomDividerHolder.second) {
                            maxBottomDividerHolder = cache.name to bottom
                        }
                        // Each kept row shows its divider first; only the winning row has it
                        // hidden again after the loop.
                        divider.visibility = View.VISIBLE
                        profileWarning.visibility = if (repository.shouldShowGeoWarning(cache)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        profileActivated.setImageResource(
                            if (actualProfile == cache.name) {
                                activeIcon
                            } else {
                                inactiveIcon
                            }
                        )
                    }

                }
                .let { result ->
                    viewHoldersByKey = result.associateTo(LinkedHashMap<String, ProfilesRulesViewHolder>()) { (cache, holder) ->
                        cache.name to holder
                    }
                }

            // If the seed entry's name was dropped and no row beat its position, this lookup finds
            // nothing and no divider is hidden.
            viewHoldersByKey[maxBottomDividerHolder.first]
                ?.binding?.divider?.visibility = View.INVISIBLE
        }
    }

    internal class ProfilesRulesViewHolder(val binding: ItemRecyclerProfileBinding) :
        RecyclerView.ViewHolder(binding.root)
}
