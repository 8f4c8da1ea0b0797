/*
 * Shows groups of servers, one row per subscription or for the plain server list, each holding a
 * nested list of servers, in either a default mode with actions or a selection mode with
 * checkboxes. Lists enter through submitConfigGroups into an AsyncListDiffer, and getChangePayload
 * marks which parts of a changed row differ so the payload bind redraws only those. A full bind
 * goes through bindItem, which fills the header, builds the nested ConfigRecyclerAdapter, loads
 * its servers through refreshServers and then adds swipe buttons and meta info. Checked state is
 * read from stateFlow and every change is reported through the check callbacks rather than stored
 * here.
 */
package su.quaretec.proxyutility.feature.main.ui.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.math.roundToInt
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigGroupBinding
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.EConfigType
import su.quaretec.proxyutility.extension.formatBytes
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.unitScale
import su.quaretec.proxyutility.feature.main.ui.focus.ConfigGroupViewHolderDPadFocusManager
import su.quaretec.proxyutility.ui.MainActivityDPadFocusManagerImpl
import su.quaretec.proxyutility.helper.SwipeHelper
import su.quaretec.proxyutility.helper.SwipeType
import su.quaretec.proxyutility.helper.UnderlayButton
import su.quaretec.proxyutility.helper.UnderlayButtonClickListener
import su.quaretec.proxyutility.interfaces.ConfigGroupActionsListener
import su.quaretec.proxyutility.ui.AdapterActionsListener
import su.quaretec.proxyutility.ui.DialogSubscriptionShare
import su.quaretec.proxyutility.ui.MainActivity
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.QRCodeEncoder
import su.quaretec.proxyutility.util.formatTimestamp

/**
 * Mode defaults from stateFlow: passing a flow gives SELECTION and leaving it null gives DEFAULT,
 * unless mode is given explicitly. stateFlow holds the checked group and server keys; this adapter
 * only reads it and reports changes through onSubCheckedChange and onServerCheckedChange.
 */
class ConfigGroupRecyclerAdapter(
    val stateFlow: StateFlow<ImmutableSet<CheckArg>>? = null,
    val onExpandToggle: ((String) -> Unit)? = null,
    val onSubCheckedChange: ((CheckArg.SubId, Boolean) -> Unit)? = null,
    val onServerCheckedChange: ((CheckArg.GuId, Boolean) -> Unit)? = null,
    val mode: Mode = if (stateFlow != null) Mode.SELECTION else Mode.DEFAULT,
) :
    RecyclerView.Adapter<ConfigGroupRecyclerAdapter.BaseViewHolder>() {

    /**
     * Cached once, since mode is a val and cannot change after construction.
     */
    private val isSelectionMode = mode == Mode.SELECTION

    /**
     * Runs the nested-list refreshes. SupervisorJob keeps one failed or cancelled refresh from
     * cancelling the others, and Dispatchers.Main lets them touch views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These four are set from outside after construction. Every use goes through a null-safe call,
     * so a missing listener or activity just makes the matching action do nothing.
     */
    var adapterActionsListener: AdapterActionsListener? = null
    var configGroupActionsListener: ConfigGroupActionsListener? = null
    var mainActivity: MainActivity? = null
    var dPadFocusManager: MainActivityDPadFocusManagerImpl? = null

    /**
     * Передаёт список групп в differ; в режиме выбора неактивные подписки скрываются
     */
    fun submitConfigGroups(configGroupsCache: List<ConfigGroupsCache>) {
        // In selection mode only groups whose subscription is explicitly inactive are dropped;
        // groups without a subscription stay. The null is the commit callback, so nothing runs
        // once the diff has been applied.
        differ.submitList(
            when (mode) {
                Mode.SELECTION -> configGroupsCache.filterNot { it.subscriptionItem?.isActive == false }
                Mode.DEFAULT -> configGroupsCache
            }
        , null)
    }

    /**
     * Declared after submitConfigGroups but still created during construction, before any list can
     * be submitted.
     */
    private val differ = AsyncListDiffer(this, diffUtil)

    override fun getItemCount() = differ.currentList.size

    /**
     * Full bind with no payload; the payload overload below falls back to the same bindItem.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only MainViewHolder is ever created, so other holders only reach the bindItem call at
        // the end.
        if (holder is MainViewHolder) {
            val binding = holder.binding
            holder.focusManager.refreshFocus()

            val dataItem = differ.currentList[position]
            val subItem = dataItem.subscriptionItem
            // An inactive subscription replaces the whole row with the restricted-access notice,
            // whatever the payload. The meta info container stays visible outside selection mode
            // so the notice can be seen.
            if (subItem?.isActive == false) {
                with(binding) {
                    configGroupMetaInfoLayout.isVisible = false
                    configGroupRvConfig.isVisible = false
                    configGroupRefresh.isVisible = false
                    configGroupPing.isVisible = false
                    configGroupMetaInfo.isVisible = !isSelectionMode
                    configGroupMetaInfoAnnounceLayout.isVisible = true
                    configGroupMetaInfoAnnounceLayout.setBackgroundColor(ContextCompat.getColor(configGroupMetaInfoAnnounceLayout.context, R.color.colorBgSecondary))
                    announceText.text = announceText.context.getString(R.string.dialog_subscription_update_msg_restricted_access)
                    announceText.textSize = 15f
                    announceText.setLineSpacing(1.4f,1.4f)
                    val params =  announceText.layoutParams as ConstraintLayout.LayoutParams
                    // Turns 15dp into pixels for the display, e.g. 30px at a density of 2.0, and
                    // uses it for both margins of the notice text.
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, holder.itemView.context.resources.displayMetrics).toInt()
                    params.topMargin = margin
                    params.bottomMargin = margin
                }
            } else if (payloads.isNotEmpty()) {
                // Payloads come from getChangePayload as Bundles. All of those queued for the same
                // bind are merged, so no update is lost.
                val data = Bundle().apply { payloads.forEach { putAll(it as Bundle) } }
                // The keys match the ones getChangePayload writes; a missing key reads as false.
                val refreshServers = data.getBoolean("updateConfigs", false)
                val refreshGroupInfo = data.getBoolean("updateConfigGroup", false)
                val refreshPin = data.getBoolean("updatePin", false)
                val refreshExtra = data.getBoolean("updateExtra", false)

                // Example: a payload with only updateConfigs reloads the nested servers, shows
                // ping if any servers remain, rebinds the header actions and then the swipe
                // buttons, while meta info and the expand button are left as they were.
                if (refreshServers) {
                    refreshServers(dataItem, holder)
                    binding.configGroupPing.isVisible = dataItem.configs.isNotEmpty()
                }
                if (refreshServers || refreshGroupInfo) {
                    bindGroupActions(holder, dataItem, position)
                }
                if (refreshGroupInfo) {
                    bindMetaInfo(dataItem, holder)
                    bindExpandButton(dataItem, holder)
                }
                if (refreshPin) {
                    binding.configGroupPin.isVisible = dataItem.isPinned
                }
                // updateExtra is always set together with updateConfigGroup, because both follow a
                // change of hasExtraInfo. It needs a full rebind since showExtraInfo is only read
                // when bindItem builds the nested adapter.
                if (refreshExtra) {
                    bindItem(holder, position)
                    return
                }
                // Swipe buttons are rebuilt on every partial update because their click handlers
                // capture dataItem, whose server list may have changed.
                bindSwipeButtons(dataItem, holder)
                return
            }
        }
        // Reached with empty payloads, which includes a changed item for which getChangePayload
        // returned null.
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return MainViewHolder(
            ItemRecyclerConfigGroupBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * Order matters: the header is bound before the inactive check, so even inactive groups get
     * their name and menu, and refreshServers needs the nested adapter created just before it.
     * Each full bind creates a new nested layout manager and adapter, so the nested list starts
     * from scratch.
     */
    fun bindItem(holder: BaseViewHolder, position: Int) {
        val itemView = holder.itemView

        if (holder is MainViewHolder) {
            val dataItem = differ.currentList[position]

            val binding = holder.binding
            bindGroupActions(holder, dataItem, position)

            with(binding) {
                configGroupDescription.isSelected = true
                // Same restricted-access layout as in the payload bind. It returns before the
                // nested adapter is created, so refreshServers would find no adapter for this row.
                if (dataItem.subscriptionItem?.isActive == false){
                    configGroupMetaInfoLayout.isVisible = false
                    configGroupRvConfig.isVisible = false
                    configGroupRefresh.isVisible = false
                    configGroupPing.isVisible = false
                    configGroupMetaInfoAnnounceLayout.setBackgroundColor(ContextCompat.getColor(configGroupMetaInfoAnnounceLayout.context, R.color.colorBgSecondary))
                    announceText.text = announceText.context.getString(R.string.dialog_subscription_update_msg_restricted_access)
                    announceText.textSize = 15f
                    announceText.setLineSpacing(1.4f,1.4f)
                    val params =  announceText.layoutParams as ConstraintLayout.LayoutParams
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, itemView.context.resources.displayMetrics).toInt()
                    params.topMargin = margin
                    params.bottomMargin = margin
                    return
                }
                configGroupRvConfig.layoutManager = LinearLayoutManager(itemView.context)
                val subId = dataItem.subId
                val subItem = dataItem.subscriptionItem
                // servers of read-only or local subscriptions cannot be checked one by one
                val serversUncheckable = subItem != null && (subItem.isReadOnly || subItem.isLocal)
                // True when there is no subscription, or when its hasExtraInfo is true; only an
                // explicit false turns it off.
                val showExtraInfo = subItem?.hasExtraInfo != false

                // A null onCheckedChange is the nested adapter's cue that servers of this group
                // cannot be checked.
                configGroupRvConfig.adapter = ConfigRecyclerAdapter(
                    mode = mode,
                    groupPosition = position,
                    useMetaName = showExtraInfo,
                    groupAdapter = this@ConfigGroupRecyclerAdapter,
                    selectedKeyProvider = null,
                    onConfigSelected = { guid -> mainActivity?.mainViewModel?.selectServer(guid) },
                    onCheckedChange = if (serversUncheckable) {
                        null
                    } else {
                        { guId, checked ->

                            onServerCheckedChange?.invoke(CheckArg.GuId(guId), checked)

                            // Reloads the nested list so its checked flags match stateFlow after
                            // the callback.
                            refreshServers(dataItem, holder)

                            // Unchecking any single server unchecks the group too. Setting the
                            // checkbox fires its listener, onGroupCheckedChange, which acts only
                            // if stateFlow still holds the group.
                            if (!checked) {
                                onSubCheckedChange?.invoke(CheckArg.SubId(subId), false)
                                holder.binding.configGroupCheckbox.isChecked = false
                            }
                        }
                    }
                )
                // Fills the nested adapter that was just created; without this call it would stay
                // empty until the next payload.
                refreshServers(dataItem, holder)
                bindSwipeButtons(dataItem, holder)
                bindMetaInfo(dataItem, holder)
                configGroupPin.isVisible = dataItem.isPinned
            }
        }
    }

    /**
     * Reloads one group's nested server list with checked flags taken from stateFlow.
     */
    fun refreshServers(
        dataItem: ConfigGroupsCache,
        holder: MainViewHolder
    ) {
        // Returns without doing anything when the nested adapter does not exist yet, as for an
        // inactive group that has never been fully bound.
        val adapter = holder.binding.configGroupRvConfig.adapter as? ConfigRecyclerAdapter ?: return

        dataItem.subscriptionItem?.let {
            // A local subscription also clears the callback on an existing adapter, because a
            // payload can turn a group local without the adapter being rebuilt.
            if (it.isLocal) {
                adapter.onCheckedChange = null
            }
        }

        // The Item list is built on Dispatchers.Default and submitted on Main. The checked flags
        // come from stateFlow's value at the moment the mapping runs. A newer refresh cancels the
        // one before it, so an older list is never submitted after a newer one.
        adapter.refreshJob?.cancel()
        // Started through launchSafely on the Main dispatcher, and its job is kept in refreshJob
        // so the next refresh can cancel it.
        adapter.refreshJob = scope.launchSafely(Dispatchers.Main) {
            val flow = stateFlow
            val newItems = withContext(Dispatchers.Default) {
                dataItem.configs.map {
                    ConfigRecyclerAdapter.Item(
                        server = it,
                        isChecked = flow?.value?.any { v -> v == CheckArg.GuId(it.guid) } == true
                    )
                }
            }
            adapter.differ.submitList(newItems, null)
        }
    }

    /**
     * Fills the header of a group row. The subscription branch and the plain server list branch
     * differ in the name shown, the description, the refresh button and the extra status; the
     * checkbox, ping, pin and expand handling are the same.
     */
    fun bindGroupActions(
        holder: MainViewHolder,
        dataItem: ConfigGroupsCache,
        position: Int
    ) {
        with(holder.binding) {
            val adapter = this@ConfigGroupRecyclerAdapter

            val subID = dataItem.subId
            val subItem = dataItem.subscriptionItem

            // Tells the actions menu that the group has no servers. The bounds check keeps a stale
            // position from counting an empty group.
            val noServers = position < differ.currentList.size && dataItem.configs.isEmpty()
            if (subItem != null) {
                configGroupName.text = subItem.name
                // Width 0 with weight 1 makes the name take whatever width its LinearLayout row
                // has left.
                configGroupName.layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1F)

                // Through setOrHide, the description, refresh and menu buttons appear only in
                // default mode and are hidden in selection mode.
                configGroupDescription.setOrHide(mode) {
                    isVisible = true
                    text = buildSubscriptionInfo(context, subItem)
                }
                configGroupRefresh.setOrHide(mode) {
                    isVisible = true
                    // The button stays disabled until the refresh reports back.
                    setOnClickListener { button ->
                        button.isEnabled = false
                        configGroupActionsListener?.onRefreshSubscriptionClick(subID, subItem) {
                            // post runs the re-enable on the button's UI thread, whichever thread
                            // the refresh reports back on.
                            button.post { button.isEnabled = true }
                        }
                    }
                }

                configGroupMore.setOrHide(mode) {
                    isVisible = true
                    setOnClickListener { mainActivity?.showConfigGroupActions(dataItem, noServers) }
                }

                // The listener is set before the checked state so the display matches stateFlow
                // when it is rebound; a listener kept from a recycled row would act on the wrong
                // group.
                configGroupCheckbox.isVisible = if (mode == Mode.SELECTION) {
                    configGroupCheckbox.setOnCheckedChangeListener { _, checked -> adapter.onGroupCheckedChange(holder, dataItem, checked) }
                    // Shows this group's state; the listener above finds it already held and does nothing.
                    configGroupCheckbox.isChecked = stateFlow?.value?.contains(CheckArg.SubId(subID)) == true
                    true
                } else {
                    false
                }

                // Shown only in default mode, for subscriptions with extra info and a non-empty
                // subId.
                configGroupExtraStatus.isVisible = subItem.hasExtraInfo && subID.isNotEmpty() && mode == Mode.DEFAULT
            } else {
                configGroupMore.setOrHide(mode) {
                    isVisible = true
                    setOnClickListener { mainActivity?.showConfigGroupActions(dataItem, noServers) }
                }

                // Rows without a subscription are the app's own server list, titled from a fixed
                // string.
                configGroupName.text = configGroupName.context.getString(R.string.title_server_list)

                configGroupDescription.isVisible = false
                configGroupRefresh.isVisible = false

                configGroupCheckbox.isVisible = if (mode == Mode.SELECTION) {
                    configGroupCheckbox.setOnCheckedChangeListener { _, checked -> adapter.onGroupCheckedChange(holder, dataItem, checked) }
                    // Shows this group's state; the listener above finds it already held and does nothing.
                    configGroupCheckbox.isChecked = stateFlow?.value?.contains(CheckArg.SubId(subID)) == true
                    true
                } else {
                    false
                }

                configGroupExtraStatus.isVisible = false
            }

            // Ping is offered only in default mode and only when the group has at least one
            // server.
            configGroupPing.setOrHide(mode) {
                isVisible = dataItem.configs.isNotEmpty()
                setOnClickListener { configGroupActionsListener?.onPingSubClick(subID) }
            }

            // Only the click handler is set here; whether the pin shows is decided by the binds
            // from isPinned, after this method runs.
            configGroupPin.setOrHide(mode) {
                setOnClickListener { mainActivity?.mainViewModel?.pinSubscription(subID) }
            }

            bindExpandButton(dataItem, holder)
        }
    }

    /**
     * Every view starts hidden, and each field present in metaParams turns its part on again. The
     * outer meta info container is revealed only outside selection mode, so selection shows the
     * details layout without its frame.
     */
    fun bindMetaInfo(
        dataItem: ConfigGroupsCache,
        holder: MainViewHolder
    ) {
        with(holder.binding) {
            val subscription = dataItem.subscriptionItem
            val fromSubSelection = isSelectionMode
            val metaParams = subscription?.metaParams

            if (subscription != null && metaParams != null) {
                configGroupDescription.text = buildSubscriptionInfo(configGroupDescription.context, subscription)

                configGroupMetaInfo.isVisible = false
                configGroupMetaInfoLayout.isVisible = false
                configGroupMetaInfoAnnounceLayout.isVisible = false

                val supportLink = metaParams.supportUrl
                if (supportLink != null) {
                    configGroupMetaInfo.isVisible = !fromSubSelection
                    configGroupMetaInfoLayout.isVisible = true
                    iconLink.isVisible = true
                    val telegramRegex = Regex("(((https|http):\\/\\/)?(t\\.me|telegram\\.me)|tg:\\/\\/resolve).*")
                    if (telegramRegex.matches(supportLink)) {
                        iconLink.setImageResource(R.drawable.icon_telegram)
                    } else {
                        iconLink.setImageResource(R.drawable.link)
                    }
                    iconLink.setOnClickListener { openLink(it.context, supportLink) }
                } else {
                    iconLink.isVisible = false
                }

                val webPageUrl = metaParams.profileWebPageUrl
                if (webPageUrl != null) {
                    configGroupMetaInfo.isVisible = !fromSubSelection
                    configGroupMetaInfoLayout.isVisible = true
                    iconWebPage.isVisible = true
                    iconWebPage.setColorFilter(
                        ContextCompat.getColor(iconWebPage.context, R.color.colorIconWebPageActive),
                        PorterDuff.Mode.SRC_IN
                    )
                    iconWebPage.setOnClickListener { openLink(it.context, webPageUrl) }
                } else {
                    iconWebPage.isVisible = false
                }

                val userInfo = metaParams.subscriptionUserInfo
                if (userInfo != null) {
                    // The traffic block is hidden when both upload and download are -1 or less, or
                    // when total is -1 or less. The expiry text then aligns to the start.
                    if (userInfo.upload <= -1L && userInfo.download <= -1L || userInfo.total <= -1L) {
                        configGroupMetaProgress.isVisible = false
                        expireText.gravity = Gravity.START
                    } else {
                        configGroupMetaInfo.isVisible = !fromSubSelection
                        configGroupMetaUserInfo.isVisible = true
                        configGroupMetaInfoLayout.isVisible = true
                        configGroupMetaProgress.isVisible = true

                        // Negative counts are treated as zero. Example: upload -1 and download 500
                        // give 500 used.
                        val uploaded = (if (0L < userInfo.upload) userInfo.upload else 0L) +
                            (if (0L < userInfo.download) userInfo.download else 0L)
                        val max = if (0L < userInfo.total) userInfo.total else 0L

                        // A total of zero or less is shown as the infinity sign, and every space
                        // is removed from the formatted text.
                        trafficCount.text = "${uploaded.formatBytes()}/${if (max == 0L) "\u221e"
                        else max.formatBytes()}".replace(" ", "")

                        // With no limit the bar is shown empty: progress 0 of 1.
                        if (max == 0L) {
                            pbHorizontal.progress = 0
                            pbHorizontal.max = 1
                        } else {
                            try {
                                // scale both values down so that they fit into the progress bar's int range
                                val (_, _, exponent) = if (max > uploaded) unitScale(max) else unitScale(uploaded)
                                val size = if (exponent > 0) 10.0.pow(exponent).roundToInt() else 1
                                pbHorizontal.max = (max / size).toInt()
                                pbHorizontal.progress = (uploaded / size).toInt()
                            } catch (e: Throwable) {
                                // Thread interrupts and coroutine cancellation are passed on; any
                                // other failure in scaling leaves the bar as it was.
                                if (e is InterruptedException || e is CancellationException) throw e
                            }
                        }
                    }

                    if (userInfo.expire > 0L) {
                        configGroupMetaInfo.isVisible = !fromSubSelection
                        configGroupMetaUserInfo.isVisible = true
                        configGroupMetaInfoLayout.isVisible = true
                        // Date takes milliseconds, so expire is read as seconds and multiplied by
                        // 1000.
                        val expireData = Date(userInfo.expire * 1000L)
                        expireText.text = expireText.context
                            .getString(R.string.info_bar_expires, expireData.time.formatTimestamp(isWithTime = false))
                        expireText.isVisible = true
                    } else {
                        expireText.isVisible = false
                    }
                } else {
                    configGroupMetaUserInfo.isVisible = false
                }

                var description = metaParams.announce
                if (description != null) {
                    configGroupMetaInfo.isVisible = !fromSubSelection
                    configGroupMetaInfoAnnounceLayout.isVisible = true

                    // An announce longer than 200 characters is cut to its first 199 characters.
                    if (description.length > 200) {
                        description = description.substring(0, 199)
                    }

                    announceText.text = description
                } else {
                    configGroupMetaInfoAnnounceLayout.isVisible = false
                }

                // The divider is hidden when exactly one of the announce layout and the info
                // layout is visible, and shown otherwise.
                if (!configGroupMetaInfoAnnounceLayout.isViewVisible && configGroupMetaInfoLayout.isViewVisible ||
                    configGroupMetaInfoAnnounceLayout.isViewVisible && !configGroupMetaInfoLayout.isViewVisible
                ) {
                    dividerMiddle.isVisible = false
                } else {
                    dividerMiddle.isVisible = true
                }
            } else {
                // Without a subscription or its metaParams, the whole meta info block is hidden.
                configGroupMetaInfo.isVisible = false
            }

            // An inactive subscription always keeps its announce layout visible, since that layout
            // holds the restricted-access notice.
            if (dataItem.subscriptionItem?.isActive == false) {
                configGroupMetaInfo.isVisible = !fromSubSelection
                configGroupMetaInfoAnnounceLayout.isVisible = true
            }
        }
    }

    /**
     * Either the group's own flag or its subscription's flag expands it. The arrow icon and the
     * nested list visibility follow that, and the actual toggle is left to onExpandToggle.
     */
    fun bindExpandButton(
        dataItem: ConfigGroupsCache,
        holder: MainViewHolder
    ) {
        with(holder.binding) {
            if (dataItem.isExpand ||
                dataItem.subscriptionItem?.isExpand == true
            ) {
                configGroupExpandCollapse.setImageResource(R.drawable.ic_arrow_to_up_24dp)
                configGroupRvConfig.isVisible = true
            } else {
                configGroupExpandCollapse.setImageResource(R.drawable.ic_arrow_to_down_24dp);
                configGroupRvConfig.isVisible = false
            }
            // The three click targets share one listener: expand or collapse the group.
            val toggle = View.OnClickListener { onExpandToggle?.invoke(dataItem.subId) }
            llSubInfo.setOnClickListener(toggle)
            configGroupExpandCollapse.setOnClickListener(toggle)
            configGroupName.setOnClickListener(toggle)
        }
    }

    /**
     * Builds a fresh SwipeHelper for the nested server list on each call, with delete on the left
     * and ping plus share actions on the right. Selection mode gets no swipe actions.
     */
    fun bindSwipeButtons(
        dataItem: ConfigGroupsCache,
        holder: MainViewHolder
    ) {
        if (mode == Mode.SELECTION) return
        object : SwipeHelper(
            holder.binding.configGroupRvConfig,
            SwipeType.SHOW_BUTTON,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun fillButtons(
                viewHolder: RecyclerView.ViewHolder,
                leftButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>,
                rightButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>
            ) {
                val context = holder.binding.configGroupRvConfig.context
                leftButtons[0] = mutableListOf(
                    UnderlayButton(
                        iconRes = R.drawable.ic_delete_24dp,
                        backgroundColorRes = R.color.colorRvActionsDelete,
                        clickListener = UnderlayButtonClickListener { _, holderClick ->
                            holderClick?.let {
                                // The swiped server is found by its position in the nested list,
                                // used as an index into dataItem.configs.
                                val number = it.bindingAdapterPosition
                                adapterActionsListener?.onDeleteServerClick(dataItem.configs[number].guid)
                            }
                        }
                    )
                )

                rightButtons[0] = mutableListOf(
                    UnderlayButton(
                        iconRes = R.drawable.ic_ping_24dp,
                        backgroundColorRes = R.color.colorPing,
                        clickListener = UnderlayButtonClickListener { _, holderClick ->
                            holderClick?.let {
                                val number = it.bindingAdapterPosition
                                adapterActionsListener?.onPingServerClick(dataItem.configs[number].guid)
                            }
                        }
                    )
                )

                // Type of the server under the swipe. If the position lookup throws, VLESS is
                // used, so the share buttons still appear.
                val configType = try {
                    dataItem.configs[viewHolder.bindingAdapterPosition].config.type
                } catch (e: Throwable) {
                    if (e is InterruptedException || e is CancellationException) throw e
                    null
                } ?: EConfigType.VLESS

                val subItem = dataItem.subscriptionItem

                // Share actions are added only for servers outside local subscriptions, and never
                // for CUSTOM configs.
                if ((subItem == null || !subItem.isLocal) && configType != EConfigType.CUSTOM) {
                    rightButtons[0]?.add(
                        UnderlayButton(
                            iconRes = R.drawable.icon_share,
                            backgroundColorRes = R.color.colorShareBg,
                            clickListener = UnderlayButtonClickListener { _, _ -> }
                        )
                    )
                    rightButtons[1] = mutableListOf(
                        UnderlayButton(
                            iconRes = R.drawable.icon_link,
                            backgroundColorRes = R.color.colorShareBg,
                            textRes = R.string.share_clipboard,
                            clickListener = UnderlayButtonClickListener { _, holderClick ->
                                try {
                                    holderClick?.let {
                                        val number = it.bindingAdapterPosition
                                        val guid = dataItem.configs[number].guid
                                        // A result of 0 is reported as SUCCESS and any other value
                                        // as FAILURE; an exception also ends in FAILURE.
                                        when (HappConfigManager.copyLink(context, guid)) {
                                            0 -> adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.SUCCESS, null)
                                            else -> adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.FAILURE, null)
                                        }
                                    }
                                } catch (e: Throwable) {
                                    if (e is InterruptedException || e is CancellationException) throw e
                                    adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.FAILURE, null)
                                }
                            }
                        ),
                        UnderlayButton(
                            iconRes = R.drawable.icon_qr_code,
                            backgroundColorRes = R.color.colorShareBg,
                            textRes = R.string.share_qr,
                            clickListener = UnderlayButtonClickListener { _, holderClick ->
                                try {
                                    holderClick?.let {
                                        val number = it.bindingAdapterPosition
                                        val guid = dataItem.configs[number].guid
                                        val bitmap = try {
                                            val link = HappConfigManager.getLink(guid)
                                            // A null or empty link gives a null bitmap, which is
                                            // still passed on with the QR_CODE state.
                                            if (TextUtils.isEmpty(link)) {
                                                null
                                            } else {
                                                QRCodeEncoder.toBitmap(link!!)
                                            }
                                        } catch (e: Throwable) {
                                            if (e is InterruptedException || e is CancellationException) throw e
                                            null
                                        }
                                        adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.QR_CODE, bitmap)
                                    }
                                } catch (e: Throwable) {
                                    if (e is InterruptedException || e is CancellationException) throw e
                                    adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.FAILURE, null)
                                }
                            }
                        ),
                        UnderlayButton(
                            iconRes = R.drawable.icon_json,
                            backgroundColorRes = R.color.colorShareBg,
                            textRes = R.string.share_json,
                            clickListener = UnderlayButtonClickListener { _, holderClick ->
                                holderClick?.let {
                                    try {
                                        val number = holderClick.bindingAdapterPosition
                                        // Unlike the other share actions, JSON export shows the
                                        // result dialog itself through the listener's activity.
                                        // Only an exception goes through onShareResult.
                                        adapterActionsListener?.let { listener ->
                                            val guid = dataItem.configs[number].guid
                                            val activity = listener.activity
                                            if (HappConfigManager.exportJson(activity, guid) == 0) {
                                                DialogSubscriptionShare.show(activity.supportFragmentManager, DialogSubscriptionShare.State.SUCCESS)
                                            } else {
                                                DialogSubscriptionShare.show(activity.supportFragmentManager, DialogSubscriptionShare.State.FAILURE)
                                            }
                                        }
                                    } catch (e: Throwable) {
                                        if (e is InterruptedException || e is CancellationException) throw e
                                        adapterActionsListener?.onShareResult(DialogSubscriptionShare.State.FAILURE, null)
                                    }
                                }
                            }
                        )
                    )
                }
            }
        }.also {
            // The previous helper is detached from the nested list before the new one is stored,
            // so only the newest helper stays attached to it.
            holder.swipeHelper?.let { old ->
                old.itemTouchHelper?.attachToRecyclerView(null)
                old.recyclerView.removeOnItemTouchListener(old.touchListener)
            }
            holder.swipeHelper = it
        }
    }

    /**
     * Acts only when checked differs from what stateFlow holds for the group, so rebinding the
     * checkbox to its current state changes nothing. Example: a group absent from the set and
     * checked=true reports the group, reports each of its servers as checked, and replaces the
     * nested list with every item checked.
     */
    fun onGroupCheckedChange(
        holder: MainViewHolder,
        dataItem: ConfigGroupsCache,
        checked: Boolean
    ) {
        val subId = dataItem.subId
        val existing = stateFlow?.value?.firstOrNull { it == CheckArg.SubId(subId) }
        if (checked && existing == null || !checked && existing != null) {
            onSubCheckedChange?.invoke(CheckArg.SubId(subId), checked)
            val adapter = holder.binding.configGroupRvConfig.adapter as? ConfigRecyclerAdapter
            if (adapter != null) {
                val newItems = dataItem.configs.map {
                    onServerCheckedChange?.invoke(CheckArg.GuId(it.guid), checked)
                    ConfigRecyclerAdapter.Item(server = it, isChecked = checked)
                }
                adapter.differ.submitList(newItems, null)
            }
        }
    }

    /**
     * In DEFAULT mode runs the block on the view; in SELECTION mode only hides it. The view is
     * returned for chaining.
     */
    private inline fun <T : View> T.setOrHide(mode: Mode, onVisible: T.() -> Unit): T {
        if (mode == Mode.DEFAULT) this.onVisible()
        else this.isVisible = false
        return this
    }

    /**
     * True only for VISIBLE; INVISIBLE, GONE and a null view all count as not visible.
     */
    private val View?.isViewVisible get() = this?.visibility == View.VISIBLE

    /**
     * Open base type for the adapter's holders; onCreateViewHolder only ever creates
     * MainViewHolder.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Inner so its focus manager can reach dPadFocusManager on the adapter.
     */
    inner class MainViewHolder(val binding: ItemRecyclerConfigGroupBinding) :
        BaseViewHolder(binding.root) {
        /**
         * Kept so the next bindSwipeButtons call can detach the helper it replaces.
         */
        var swipeHelper: SwipeHelper? = null
        val focusManager: ConfigGroupViewHolderDPadFocusManager = object : ConfigGroupViewHolderDPadFocusManager(binding) {
            // Moving forward goes to the first server of an expanded group, otherwise to the next
            // group's expand button, and otherwise to focusNoConfigs. It returns false when no
            // main focus manager is set.
            override fun focusNext(): Boolean {
                val mainFocusManager = dPadFocusManager ?: return false
                val currentPosition = this@MainViewHolder.bindingAdapterPosition
                val mainBinding = mainFocusManager.binding
                val groupsRecycler = mainBinding.rvConfigGroups
                // Expansion is read from the view model's list at the holder's position, not from
                // this adapter's list. As bindExpandButton draws it, the group's own flag or its
                // subscription's one expands it.
                val currentGroupExpanded = mainFocusManager.mainActivity.mainViewModel
                    .configGroups.value?.getOrNull(currentPosition)
                    ?.let { it.isExpand || it.subscriptionItem?.isExpand == true } == true
                return if (currentGroupExpanded) {
                    val currentGroupViewHolder = groupsRecycler
                        .findViewHolderForAdapterPosition(currentPosition) as? MainViewHolder ?: return mainFocusManager.focusNoConfigs()

                    val nestedGroup = currentGroupViewHolder.binding.configGroupRvConfig
                    val nextServer = nestedGroup.findViewHolderForAdapterPosition(0) as? ConfigRecyclerAdapter.MainViewHolder
                    nextServer?.binding?.clConfig?.requestFocus() ?:
                    (groupsRecycler.findViewHolderForAdapterPosition(currentPosition + 1) as? MainViewHolder)?.focusManager?.requestExpandCollapseFocus() ?:
                    mainFocusManager.focusNoConfigs()
                } else {
                    (groupsRecycler.findViewHolderForAdapterPosition(currentPosition + 1)
                        as? MainViewHolder)?.focusManager?.requestExpandCollapseFocus() ?:
                    mainFocusManager.focusNoConfigs()
                }
            }

            // Moves to the previous group's expand button. On the first row the position becomes
            // -1, no holder is found, and focusFirstAvailable is used instead.
            override fun focusPrevious(): Boolean {
                val mainFocusManager = dPadFocusManager ?: return false
                val currentPosition = this@MainViewHolder.bindingAdapterPosition
                return (
                    mainFocusManager.binding.rvConfigGroups.findViewHolderForAdapterPosition(currentPosition - 1) as? MainViewHolder
                )?.focusManager?.requestExpandCollapseFocus() ?:
                    mainFocusManager.focusFirstAvailable()
            }
        }
    }

    /**
     * Keys for the checked set. Being separate value classes, a guid and a subId with the same
     * text stay distinct entries.
     */
    sealed interface CheckArg {
        @JvmInline
        value class GuId(val guid: String) : CheckArg

        @JvmInline
        value class SubId(val subId: String) : CheckArg
    }

    companion object {
        private val diffUtil = object : DiffUtil.ItemCallback<ConfigGroupsCache>() {
            // A group keeps its identity by subId, so a changed group updates its row in place
            // instead of being removed and re-added.
            override fun areItemsTheSame(oldItem: ConfigGroupsCache, newItem: ConfigGroupsCache) =
                oldItem.subId == newItem.subId

            override fun areContentsTheSame(
                oldItem: ConfigGroupsCache,
                newItem: ConfigGroupsCache
            ) = oldItem == newItem

            // Returns a Bundle of flags for onBindViewHolder, or null when none is set. Example: a
            // change to isPinned alone gives only updatePin, so the payload bind updates the pin
            // and swipe buttons. A change that none of these checks catch gives null and a full
            // bind.
            override fun getChangePayload(oldItem: ConfigGroupsCache, newItem: ConfigGroupsCache): Any? {
                val result = Bundle()
                if (oldItem.configs != newItem.configs
                    || oldItem.subscriptionItem?.isLocal != newItem.subscriptionItem?.isLocal
                ) {
                    result.putBoolean("updateConfigs", true)
                }
                if (oldItem.subscriptionItem != newItem.subscriptionItem
                    || oldItem.isExpand != newItem.isExpand
                    || oldItem.subscriptionItem?.isExpand != newItem.subscriptionItem?.isExpand
                    || oldItem.subscriptionItem?.isActive != newItem.subscriptionItem?.isActive
                    || oldItem.subscriptionItem?.hasExtraInfo != newItem.subscriptionItem?.hasExtraInfo
                    ) {
                    result.putBoolean("updateConfigGroup", true)
                }
                if (oldItem.isPinned != newItem.isPinned) {
                    result.putBoolean("updatePin", true)
                }

                // hasExtraInfo is also part of the updateConfigGroup check above, so this flag
                // never comes alone.
                if (oldItem.subscriptionItem?.hasExtraInfo != newItem.subscriptionItem?.hasExtraInfo) {
                    result.putBoolean("updateExtra", true)
                }

                return result.takeIf { !it.isEmpty }
            }

        }

        /**
         * Builds the description line: the last update time, or the creation time when updatedAt
         * is -1, followed by " | " and the auto-update text when the interval is positive.
         */
        fun buildSubscriptionInfo(context: Context, item: SubscriptionItem): String =
            with(Calendar.getInstance(TimeZone.getDefault())) {
                time = if (item.updatedAt != -1L) Date(item.updatedAt) else Date(item.createdAt)
                val builder = StringBuilder()
                builder.append(timeInMillis.formatTimestamp())

                val autoUp = item.metaParams?.profileUpdateInterval
                if (autoUp != null && 0 < autoUp)
                    builder.append(" | ".plus(context.getString(R.string.auto_update_subscription_info_text, autoUp)))
                builder.toString()
            }
    }

    /**
     * SELECTION shows checkboxes and hides the action buttons; DEFAULT shows actions and swipe
     * buttons.
     */
    enum class Mode {
        SELECTION, DEFAULT
    }

    /** Opens a support or web-page link in the app that handles it. */
    private fun openLink(context: Context, url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the link be started from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
