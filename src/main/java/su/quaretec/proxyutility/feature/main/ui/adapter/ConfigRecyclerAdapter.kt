/*
 * Shows one group's server configs as rows of a nested RecyclerView, each row bound from an Item
 * that pairs a ServersCache with a checked flag. New lists go through the AsyncListDiffer, which
 * matches rows by guid and sends an "updateServer" Bundle payload when selection or affiliation
 * info changes. Every bind path ends in bindItem. bindItem reads the row's subscription from MMKV
 * to decide whether edit controls show, switches controls by Mode, and derives a flag icon and a
 * display name from the remarks. Each row holder owns a D-pad focus manager that moves focus to
 * neighbouring rows or groups through the group adapter's focus manager.
 */
package su.quaretec.proxyutility.feature.main.ui.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

import java.util.Locale

import kotlinx.coroutines.Job

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigBinding
import su.quaretec.proxyutility.dto.ServersCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.EConfigType
import su.quaretec.proxyutility.extension.configTypeName
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.feature.main.ui.focus.ConfigViewHolderDPadFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.util.MmkvManager

/**
 * Lists the configs of the group at groupPosition inside groupAdapter; mode picks between edit and
 * checkbox controls. When onCheckedChange is null in SELECTION mode the checkbox is hidden, when
 * onConfigSelected is null a row click does nothing, and when selectedKeyProvider is null no row
 * requests focus.
 */
class ConfigRecyclerAdapter(
    private val mode: ConfigGroupRecyclerAdapter.Mode,
    private val groupPosition: Int,
    private val useMetaName: Boolean,
    private val groupAdapter: ConfigGroupRecyclerAdapter,
    private val selectedKeyProvider: (() -> String?)?,
    private val onConfigSelected: ((String) -> Unit)?,
    var onCheckedChange: ((String, Boolean) -> Unit)?
) : RecyclerView.Adapter<ConfigRecyclerAdapter.BaseViewHolder>() {

    companion object {
        /**
         * Shown when no flag drawable matches the remarks; bindItem compares against it to decide
         * whether to strip the flag emoji from the name.
         */
        val fallbackIconRes = R.drawable.ic_glob
    }

    /**
     * Resolved on first access and nullable, so bindItem treats a missing store the same as a
     * missing subscription.
     */
    val storage by lazy { MmkvManager.subStorage }

    /**
     * Row holder. Its focus manager is built once per holder and reads bindingAdapterPosition when
     * a key is handled, so it follows the holder across rebinds.
     */
    inner class MainViewHolder(val binding: ItemRecyclerConfigBinding) :
        BaseViewHolder(binding.root) {

        val focusManager: ConfigViewHolderDPadFocusManager =
            object : ConfigViewHolderDPadFocusManager(binding) {
                private val outerAdapter = this@ConfigRecyclerAdapter
                private val holder = this@MainViewHolder
                // Moves focus down. It tries the row below in this group, then the first available
                // element of the next group, then focusNoConfigs. For example, at position 2 it
                // looks up position 3 in this group's list and, failing that, group groupPos + 1.
                // A holder that is not laid out is not found and counts as absent.
                override fun focusNext(): Boolean {
                    val adapter = outerAdapter
                    // Without the group adapter's focus manager there is no layout to search, so
                    // the key is reported as unhandled.
                    val mainFocusManager = adapter.groupAdapter.dPadFocusManager ?: return false
                    val groupPos = adapter.groupPosition
                    val position = holder.bindingAdapterPosition
                    return with(mainFocusManager.binding) {
                        val focused =
                            when (val groupHolder =
                                rvConfigGroups.findViewHolderForAdapterPosition(groupPos) as? ConfigGroupRecyclerAdapter.MainViewHolder) {
                                // If this group's own holder is not found in rvConfigGroups, no
                                // neighbour can be looked up, so focus falls back to
                                // focusNoConfigs.
                                null -> mainFocusManager.focusNoConfigs()
                                else -> when (val nextHolder =
                                    groupHolder.binding.configGroupRvConfig.findViewHolderForAdapterPosition(position + 1) as? ConfigRecyclerAdapter.MainViewHolder) {
                                    null -> when (val nextGroupHolder =
                                        rvConfigGroups.findViewHolderForAdapterPosition(groupPos + 1) as? ConfigGroupRecyclerAdapter.MainViewHolder) {
                                        null -> mainFocusManager.focusNoConfigs()
                                        else -> nextGroupHolder.focusManager.focusFirstAvailable()
                                    }

                                    else -> nextHolder.binding.clConfig.requestFocus()
                                }
                            }
                        focused
                    }
                }

                // Moves focus up: to the row above in this group, otherwise to the group holder's
                // first available element. At position 0 the lookup of -1 finds nothing, so focus
                // returns to the group. When the group holder itself is missing, the main focus
                // manager's first available element is used.
                override fun focusPrevious(): Boolean {
                    val adapter = outerAdapter
                    val mainFocusManager = adapter.groupAdapter.dPadFocusManager ?: return false
                    val groupPos = adapter.groupPosition
                    val position = holder.bindingAdapterPosition
                    return with(mainFocusManager.binding) {
                        val focused = when (val groupHolder =
                            rvConfigGroups.findViewHolderForAdapterPosition(groupPos) as? ConfigGroupRecyclerAdapter.MainViewHolder) {
                            null -> mainFocusManager.focusFirstAvailable()
                            else -> when (val previousHolder =
                                groupHolder.binding.configGroupRvConfig.findViewHolderForAdapterPosition(position - 1) as? ConfigRecyclerAdapter.MainViewHolder) {
                                null -> groupHolder.focusManager.focusFirstAvailable()
                                else -> previousHolder.binding.clConfig.requestFocus()
                            }
                        }
                        focused
                    }
                }
            }
    }

    /**
     * Common holder type for the adapter's generic parameter; only MainViewHolder is created, and
     * bindItem does nothing for any other holder.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Row model. Its data-class equality backs areContentsTheSame, so a change in either the
     * server cache or isChecked rebinds the row.
     */
    data class Item(
        val server: ServersCache,
        val isChecked: Boolean
    )

    private val diffUtil = object : DiffUtil.ItemCallback<Item>() {
        /**
         * Rows are identified by guid, so a config whose fields change keeps its row and is
         * treated as a change rather than a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean =
            oldItem.server.guid == newItem.server.guid

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean =
            oldItem == newItem

        /**
         * Returns a Bundle with "updateServer" when selection state, affiliation info or its ping
         * differs; otherwise it returns null, and the row is then bound without a payload. The key
         * must match the one read in onBindViewHolder and sent by the edit click.
         */
        override fun getChangePayload(oldItem: Item, newItem: Item): Any? {
            val diff = Bundle()
            val oldServer = oldItem.server
            val newServer = newItem.server
            if (oldServer.isSelected != newServer.isSelected ||
                oldServer.affiliationInfo != newServer.affiliationInfo
            ) {
                diff.putBoolean("updateServer", true)
            } else {
                if (oldServer.affiliationInfo?.ping != newServer.affiliationInfo?.ping) {
                    diff.putBoolean("updateServer", true)
                }
            }
            return if (diff.isEmpty) null else diff
        }
    }

    /**
     * Holds the list that getItemCount and bindItem index into. Lists submitted to it are diffed
     * away from the main thread, and the results are dispatched to this adapter.
     */
    val differ = AsyncListDiffer(this, diffUtil)

    /**
     * The group adapter's latest refresh of this list, cancelled when a newer one starts.
     */
    var refreshJob: Job? = null

    override fun getItemCount(): Int =
        differ.currentList.size

    /**
     * A single view type, which matches onCreateViewHolder always creating a MainViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
        1

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int
    ) {
        bindItem(holder, position)
    }

    /**
     * The cast expects the first payload to be a Bundle, which is what both diffUtil and the edit
     * click produce.
     */
    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (holder is MainViewHolder) {
            if (payloads.isNotEmpty()) {
                val bundle = payloads.first() as Bundle
                if (bundle.getBoolean("updateServer")) {
                    bindItem(holder, position)
                }
            }
        }
        // Runs for every payload bind, whether or not a payload was present or set, so the row
        // always ends fully bound.
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder =
        MainViewHolder(
            ItemRecyclerConfigBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    /**
     * Binds a row from differ.currentList[position]. Views are set on both branches of most
     * choices below because recycled holders keep the state of the previous row.
     */
    fun bindItem(holder: BaseViewHolder, position: Int) {
        val itemView = holder.itemView
        when (holder) {
            is MainViewHolder -> {
                val binding = holder.binding
                holder.focusManager.refreshFocus()
                val item = differ.currentList[position]
                val serverCache = item.server
                val isChecked = item.isChecked
                val guid = serverCache.guid
                val serverConfig = serverCache.config
                with(binding) {
                    val isTv = root.context.isTv()
                    // Rows are focusable in touch mode only on TV, so D-pad keys can land on them
                    // there.
                    clConfig.isFocusableInTouchMode = isTv
                    // The row whose guid matches the provider's key takes focus, so the selected
                    // config is focused again after it is rebound.
                    if (selectedKeyProvider?.invoke() == guid) {
                        clConfig.requestFocus()
                    }
                    // Subscription JSON is stored in MMKV under its subscription id. A missing or blank
                    // value gives null, which leaves the extra settings shown.
                    val subscription =
                        storage
                            ?.decodeString(serverConfig.subscriptionId)
                            ?.takeIf { it.isNotBlank() }
                            ?.let { jsonString ->
                                Gson().fromJson(jsonString, SubscriptionItem::class.java)
                            }
                    // Hides settings only when the flag is exactly true; a null subscription or a
                    // null field counts as false.
                    val hideExtraSettings = subscription?.hideSettings == true
                    when (mode) {
                        ConfigGroupRecyclerAdapter.Mode.DEFAULT -> {
                            if (hideExtraSettings) {
                                configEdit.visibility = View.GONE
                                configEdit.setOnClickListener(null)
                            } else {
                                // In DEFAULT mode, tapping the action area forwards the tap to the
                                // edit button.
                                configAction.setOnClickListener {
                                    holder.binding.configEdit.performClick()
                                }
                                configEdit.visibility = View.VISIBLE
                                // Finds the row's current index by guid instead of using the bound
                                // position, which may be stale after list updates. An index of -1,
                                // meaning the row is gone, sends nothing. The payload rebinds this
                                // row through the payload path.
                                configEdit.setOnClickListener {
                                    differ.currentList.indexOfFirst { it.server.guid == guid }
                                        .takeIf { it >= 0 }?.let { actualPos ->
                                            notifyItemChanged(
                                                actualPos,
                                                Bundle().apply {
                                                    putBoolean("updateServer", true)
                                                }
                                            )
                                        }
                                }
                            }
                        }

                        ConfigGroupRecyclerAdapter.Mode.SELECTION -> {
                            // In SELECTION mode the action area toggles the checkbox through its
                            // click listener, and the edit button is hidden.
                            configAction.setOnClickListener {
                                holder.binding.configGroupCheckbox.performClick()
                            }
                            configEdit.visibility = View.GONE
                            configEdit.setOnClickListener(null)
                        }
                    }
                    when (mode) {
                        ConfigGroupRecyclerAdapter.Mode.DEFAULT ->
                            configGroupCheckbox.visibility = View.GONE

                        ConfigGroupRecyclerAdapter.Mode.SELECTION -> {
                            val checkedChange = onCheckedChange
                            if (checkedChange == null) {
                                configGroupCheckbox.visibility = View.GONE
                            } else {
                                configGroupCheckbox.visibility = View.VISIBLE
                                configGroupCheckbox.isChecked = isChecked
                                // Sends the inverse of the value captured at bind time, not the
                                // checkbox's live state; the box shows Item.isChecked again on the
                                // next bind.
                                configGroupCheckbox.setOnClickListener {
                                    checkedChange(guid, !isChecked)
                                }
                            }
                        }
                    }
                    val affiliationInfo = differ.currentList[position].server.affiliationInfo
                    configAffiliationInfo.run {
                        if (affiliationInfo == null) {
                            visibility = View.GONE
                        } else {
                            // A negative ping shows the failure string, and zero or above is
                            // formatted into ping_success_value; for example, a ping of 120 is
                            // passed as the format argument.
                            if (affiliationInfo.ping < 0) {
                                text = itemView.context.getString(R.string.ping_fail_value)
                                visibility = View.VISIBLE
                            } else if (affiliationInfo.ping >= 0) {
                                text = itemView.context.getString(
                                    R.string.ping_success_value,
                                    affiliationInfo.ping
                                )
                                visibility = View.VISIBLE
                            }
                        }
                    }
                    // The selected config gets the highlighted background and a visible marker;
                    // INVISIBLE keeps the marker's space so the row layout does not shift.
                    if (serverCache.isSelected) {
                        root.setBackgroundResource(R.drawable.bg_server_config_selected)
                        configActivated.visibility = View.VISIBLE
                    } else {
                        root.setBackgroundResource(R.drawable.bg_server_config)
                        configActivated.visibility = View.INVISIBLE
                    }

                    val flagEmojiRegex = Regex("[\ud83c\udde6-\ud83c\uddff]{2}")

                    // Writes the trimmed remarks back into the config object, so the length check
                    // and windows below see no surrounding whitespace.
                    serverConfig.remarks = serverConfig.remarks.trim()

                    var filteredRemarks = serverConfig.remarks
                    var flagIconRes = fallbackIconRes

                    // Fewer than 4 UTF-16 chars cannot hold two supplementary code points, so
                    // short remarks keep the fallback icon and the full name.
                    if (serverConfig.remarks.length >= 4) {
                        // Collects every 4-char window, stepping by one, that the emoji pattern
                        // matches as a whole; for example, 10-char remarks give 7 windows.
                        // lastOrNull then takes the rightmost match.
                        val emojiWindows =
                            serverConfig.remarks
                                .windowed(4, 1)
                                .filter { candidate ->
                                    Regex("(?:[\ud83c\udf00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u26ff]\ufe0f?|[\u2700-\u27bf]\ufe0f?|\u24c2\ufe0f?|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]\ufe0f?|[#*0-9]\ufe0f?\u20e3|[\u2194-\u2199\u21a9-\u21aa]\ufe0f?|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]\ufe0f?|[\u2934\u2935]\ufe0f?|[\u3030\u303d]\ufe0f?|[\u3297\u3299]\ufe0f?|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]\ufe0f?|[\u203c\u2049]\ufe0f?|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]\ufe0f?|[\u00a9\u00ae]\ufe0f?|[\u2122\u2139]\ufe0f?|\ud83c\udc04\ufe0f?|\ud83c\udccf\ufe0f?|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa]\ufe0f?)+")
                                        .matches(candidate)
                                }

                        val flagEmoji = emojiWindows.lastOrNull()

                        if (flagEmoji != null) {
                            // Only a window matching flagEmojiRegex is read as a flag; any other
                            // emoji window leaves the fallback icon and the remarks unchanged.
                            if (flagEmoji.length == 4 && flagEmoji.matches(flagEmojiRegex)) {
                                // Regional indicator symbols map onto the letters A-Z
                                val firstCodePoint = flagEmoji.codePointAt(0) - 0x1F1E6 + 'A'.code
                                val secondCodePoint = flagEmoji.codePointAt(2) - 0x1F1E6 + 'A'.code
                                val countryCode =
                                    if (
                                        Character.isValidCodePoint(firstCodePoint) &&
                                        Character.isValidCodePoint(secondCodePoint)
                                    ) {
                                        String(Character.toChars(firstCodePoint)) +
                                            String(Character.toChars(secondCodePoint))
                                    } else {
                                        null
                                    }
                                // Only ISO country codes or "EU" are looked up, as a drawable
                                // named ic_ plus the lowercase code, for example "DE" becomes
                                // ic_de. getIdentifier returns 0 when no such drawable exists,
                                // which keeps the fallback icon.
                                if (countryCode != null && (countryCode in Locale.getISOCountries() || countryCode == "EU")) {
                                    val resources = itemView.context.resources
                                    val resourceName = "ic_${countryCode.lowercase()}"
                                    val resId =
                                        resources.getIdentifier(
                                            resourceName,
                                            "drawable",
                                            itemView.context.packageName
                                        )
                                    if (resId != 0) flagIconRes = resId

                                    // The emoji is removed from the name only when a flag drawable
                                    // replaced the fallback, so a flag with no drawable stays
                                    // visible as text; replace removes every occurrence.
                                    if (flagIconRes != fallbackIconRes) {
                                        filteredRemarks = filteredRemarks.replace(flagEmoji, "")
                                    }
                                }
                            }
                        }
                    }
                    configCountryFlag.setImageResource(flagIconRes)
                    configName.text = filteredRemarks.trim()
                    // Uses the meta description when one exists and useMetaName is set; otherwise
                    // the type-based text below is used, trimmed, and a null result leaves the
                    // text null.
                    configDescription.text =
                        if (serverConfig.meta?.description != null && useMetaName) {
                            serverConfig.meta?.description
                        } else {
                            when (serverConfig.type) {
                                EConfigType.CUSTOM -> {
                                    // For CUSTOM configs, the description names the protocol of
                                    // the first outbound. It is matched against lowercase enum
                                    // names, and an unmatched protocol leaves the text null; no
                                    // outbound at all gives the type's name.
                                    val outbound =
                                        serverConfig.customConfig
                                            ?.outbounds
                                            ?.firstOrNull()
                                    val protocol = outbound?.protocol

                                    if (protocol != null) {
                                        EConfigType.entries
                                            .firstOrNull { it.name.lowercase() == protocol }
                                            ?.let { configType ->
                                                configType.configTypeName(itemView.context) + " " +
                                                    itemView.context.getString(R.string.json_server_postfix_protocol)
                                            }
                                    } else {
                                        serverConfig.type.configTypeName(itemView.context)
                                    }
                                }

                                else -> {
                                    serverConfig.type.configTypeName(itemView.context)
                                }
                            }
                        }?.trim()
                    // A row click reports the config's guid to onConfigSelected.
                    clConfig.setOnClickListener {
                        onConfigSelected?.invoke(guid)
                    }
                    // The last row hides its divider; for example, with itemCount 5, position 4
                    // gets INVISIBLE, and the space is kept so row heights stay equal.
                    if (position + 1 == itemCount) {
                        divider.visibility = View.INVISIBLE
                    } else {
                        divider.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
