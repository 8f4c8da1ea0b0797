package su.quaretec.proxyutility.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.domain.last_provider_id.LastProviderIdInteractor
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.dto.CoreRoutingError
import su.quaretec.proxyutility.dto.ServerAffiliationInfo
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.ServersCache
import su.quaretec.proxyutility.dto.SubscriptionExtraStatus
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.SubscriptionRestrictedStatus
import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.dto.enums.EConfigSortType
import su.quaretec.proxyutility.dto.enums.EPingType
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.util.SpeedtestUtil
import su.quaretec.proxyutility.util.XRayConfigUtil
import su.quaretec.proxyutility.util.pingIcmp.PingListener
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.service.SubscriptionUpdater
import su.quaretec.proxyutility.service.XRayServiceManager.ServiceResult
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.StorageUtil
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.interfaces.MainActivityCallListener

/**
 * State of the main screen: subscriptions and their servers from storage, grouped for the list,
 * the selected server, the tunnel and anti-filter state reported by the services, and pings.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    enum class TunnelState { STOPPED, NOT_RUNNING, STARTED, RUNNING, START_FAILURE }

    enum class AntiFilterState { NOT_RUNNING, STARTED }

    sealed class UiEffect {
        data class ShowToast(val message: String) : UiEffect()
    }

    val reloadMutex = Mutex()
    val servers = mutableListOf<Pair<String, ServerConfig>>()
    val subscriptions = mutableListOf<Pair<String, SubscriptionItem?>>()
    val configGroupList = mutableListOf<ConfigGroupsCache>()
    val configGroups = MutableLiveData<List<ConfigGroupsCache>>()

    /** The groups as last listed, for the send-to-TV list. */
    val subscriptionsFlow = MutableStateFlow<List<ConfigGroupsCache>?>(null)

    /** Whether any subscription is there to send. */
    val isAnyProtectedOrShared = subscriptionsFlow.map { list -> list.orEmpty().any { it.subscriptionItem != null } }
    val tunnelState = MutableStateFlow<TunnelState?>(null)
    val trafficBytes = MutableStateFlow<Long?>(null)
    val antiFilterState = MutableLiveData(AntiFilterState.NOT_RUNNING)
    val isTunnelActive = MutableLiveData(false)
    private val _uiEffects = MutableSharedFlow<UiEffect>(extraBufferCapacity = 8)
    val uiEffects: SharedFlow<UiEffect> = _uiEffects

    /** Servers still to report a ping; when the last one has, onPingFinished runs once. */
    val autoConnectGuids = mutableListOf<String>()
    var onPingFinished: () -> Unit = {}
    var mainActivityCallListener: MainActivityCallListener? = null
    val storage by lazy { StorageUtil() }
    private val lastProviderIdInteractor by lazy { LastProviderIdInteractor() }

    fun mmkv(): MMKV = MmkvManager.settingsStorage

    fun isRunning(): Boolean =
        tunnelState.value == TunnelState.STARTED || tunnelState.value == TunnelState.RUNNING

    suspend fun showToast(@StringRes message: Int) {
        _uiEffects.emit(UiEffect.ShowToast(getApplication<Application>().getString(message)))
    }

    /** Messages from the services, on action `su.quaretec.proxyutility.action.activity`. */
    val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    tunnelState.value = if (tunnelState.value == TunnelState.STARTED) TunnelState.STARTED else TunnelState.RUNNING
                    trafficBytes.value = intent.getSerializableExtra("content") as? Long
                }
                12 -> tunnelState.value = TunnelState.NOT_RUNNING
                31 -> {
                    tunnelState.value = TunnelState.STARTED
                    viewModelScope.launchSafely { showToast(R.string.toast_services_success) }
                    // The connection test of the new start runs at once.
                    ctx?.let { MessageUtil.sendToService(it, 6, "") }
                }
                32 -> {
                    tunnelState.value = TunnelState.START_FAILURE
                    viewModelScope.launchSafely { showToast(R.string.toast_services_failure) }
                    // The core names the geo file and the list it lacks: "... list not found in geosite.dat: NETFLIX"
                    val error = intent.getStringExtra("content").orEmpty()
                    Regex("not found in (\\S+): (\\S+)").find(error)?.let {
                        mainActivityCallListener?.onCoreRoutingError(CoreRoutingError(error, it.groupValues[1], it.groupValues[2]))
                    }
                }
                41 -> tunnelState.value = TunnelState.STOPPED
                14 -> {
                    antiFilterState.value = AntiFilterState.STARTED
                    isTunnelActive.value = true
                }
                15 -> {
                    antiFilterState.value = AntiFilterState.NOT_RUNNING
                    isTunnelActive.value = false
                }
                // The delay test of the running config answers with its time or an error; an answer
                // that comes after a stop leaves the stopped state.
                61 -> {
                    delayTestResult.value = intent.getSerializableExtra("content") as? ServiceResult
                    if (tunnelState.value == TunnelState.STARTED) tunnelState.value = TunnelState.RUNNING
                }
                125 -> intent.getStringExtra("content")?.let { subId ->
                    MmkvManager.decodeSubscription(subId)?.let { mainActivityCallListener?.updateSubscription(subId, it, null) }
                }
            }
        }
    }

    /** The last answer of the running config's delay test. */
    val delayTestResult = MutableStateFlow<ServiceResult?>(null)

    fun refresh() = reloadServerList()

    fun reloadServerList() {
        viewModelScope.launchSafely(Dispatchers.IO) { prepareConnection() }
    }

    suspend fun prepareConnection() {
        // The lock stops concurrent reloads from interleaving their clear and addAll steps, so lists
        // never mix two loads.
        reloadMutex.withLock {
            servers.clear()
            servers.addAll(MmkvManager.loadServers())
            subscriptions.clear()
            subscriptions.addAll(MmkvManager.decodeSubscriptions())
            refreshGroups()
            updateListAction(configGroupList)
        }
    }

    /** One group per subscription, then the servers of no subscription as the plain server list. */
    private fun refreshGroups() {
        val selected = mmkv().decodeString("SELECTED_SERVER")
        val pin = storage.getString("pinSubIdInStorage")
        fun cachesOf(subId: String) = servers.filter { it.second.subscriptionId == subId }
            .map { (guid, config) -> ServersCache(guid, config, MmkvManager.load(guid), guid == selected) }
        configGroupList.clear()
        subscriptions.forEach { (subId, item) ->
            configGroupList.add(
                ConfigGroupsCache(subId, item, cachesOf(subId), item?.isExpand ?: true, subId == pin)
            )
        }
        val known = subscriptions.map { it.first }.toSet()
        val loose = servers.filter { it.second.subscriptionId !in known }.map { it.second.subscriptionId }.toSet()
        loose.forEach { subId ->
            configGroupList.add(ConfigGroupsCache(subId, null, cachesOf(subId), loadExpanded(), false))
        }
    }

    fun loadExpanded(): Boolean = storage.prefs.getBoolean("storageExpandStatus", true)

    /** The group holding the selected server, if its subscription is not disabled. */
    fun loadCurrentConfigGroup(): ConfigGroupsCache? =
        configGroupList.firstOrNull { cache ->
            cache.subscriptionItem?.enabled != false && cache.configs.any { it.isSelected }
        }

    private fun updateListAction(subscriptions: List<ConfigGroupsCache>) {
        // Each group gets a new server list, so the in-place sorts below leave the caller's lists
        // unchanged.
        var list = subscriptions.map {
            it.copy(configs = it.configs.mapTo(ArrayList<ServersCache>(it.configs.size)) { s -> s.copy() })
        }
        // No storage, no stored value or an unknown value all fall back to UNSORTED.
        when (mmkv().decodeString("pref_subscription_config_sort_type").let {
            EConfigSortType.entries.firstOrNull { t -> t.value == it }
        } ?: EConfigSortType.UNSORTED) {
            EConfigSortType.UNSORTED -> {}
            // sortedBy is stable, so servers with equal ping keep their earlier order.
            EConfigSortType.PING -> list = list.map { it.copy(configs = it.configs.sortedBy { s -> s.affiliationInfo?.ping?.takeIf { p -> p > 0 } ?: Long.MAX_VALUE }) }
            EConfigSortType.ALPHABET -> list = list.map { it.copy(configs = it.configs.sortedBy { s -> s.config.remarks }) }
        }
        // The pinned subscription is collapsed and moved to the top of the list
        storage.prefs.getString("pinSubIdInStorage", null)?.let { pin ->
            when {
                // With a single group the pin id is not compared; that group is collapsed regardless.
                list.size == 1 -> list = list.toMutableList().apply { this[0] = this[0].copy(isExpand = false) }
                list.size > 1 -> {
                    val idx = list.indexOfFirst { it.subId == pin }
                    // Example: pin at idx 2 of [A,B,C,D] gives [C,A,B,D]. An unmatched pin leaves the
                    // order untouched.
                    if (idx >= 0) list = ArrayList<ConfigGroupsCache>().apply {
                        add(list[idx].copy(isExpand = false))
                        addAll(list.take(idx))
                        addAll(list.drop(idx + 1))
                    }
                }
            }
        }
        configGroups.postValue(list)
        subscriptionsFlow.value = list
    }

    fun selectServer(serverId: String) {
        val lastSelectedGuid = mmkv().decodeString("SELECTED_SERVER")

        // Selecting the server that is already selected changes nothing and posts nothing.
        if (serverId != lastSelectedGuid) {
            mmkv().encode("SELECTED_SERVER", serverId)
            reloadServerList()
        }
    }

    /** Selecting a subscription selects its first server, unless one of its servers already is. */
    fun onSubscriptionClick(subId: String) {
        val group = configGroupList.firstOrNull { it.subId == subId } ?: return
        if (group.configs.none { it.isSelected }) group.configs.firstOrNull()?.let { selectServer(it.guid) }
    }

    /**
     * Toggles the single pin: the pinned subId unpins, and any other subId replaces it, so at most one
     * is stored.
     */
    fun pinSubscription(subId: String) {
        // Is a subId pinned already?
        val exists = storage.prefs.contains("pinSubIdInStorage")

        if (exists) {
            // Read the pinned subId; the same subId unpins
            val currentSubId = storage.getString("pinSubIdInStorage") ?: throw IllegalArgumentException("Required value was null.")
            if (currentSubId == subId) {
                // Pinned already: unpin and drop the stored subId
                storage.remove("pinSubIdInStorage")
            } else {
                // Another subId was pinned: this one replaces it
                storage.putString(  "pinSubIdInStorage", subId)
            }

        } else {
            // Nothing pinned yet: pin this subId
            storage.putString( "pinSubIdInStorage", subId)
        }

        // Notify the change
        reloadServerList()
    }

    /** Stores a group's expanded flag: on its subscription, or for the plain server list. */
    fun changeExpanded(cache: ConfigGroupsCache, expanded: Boolean) {
        val item = cache.subscriptionItem
        if (item != null) {
            item.isExpand = expanded
            MmkvManager.saveSubscription(item, cache.subId)
        } else {
            storage.editor.putBoolean("storageExpandStatus", expanded).apply()
        }
        reloadServerList()
    }

    suspend fun hideAll() {

        val editor = storage.editor
        // The global flag and every group are collapsed first; observers are notified once, at the
        // end.
        editor.putBoolean("storageExpandStatus", false)
        editor.apply()

        configGroupList.forEach { cache ->
            cache.isExpand = false
            cache.subscriptionItem?.isExpand = false
            // Write the change to storage
            cache.subscriptionItem?.let { MmkvManager.saveSubscription(it, cache.subId) }
        }

        // Notify the change, the list redraws
        prepareConnection()
    }

    fun removeSubscription(subscriptionId: String) {
        viewModelScope.launchSafely(Dispatchers.IO) {
            MmkvManager.decodeSubscription(subscriptionId)?.providerId?.let {
                lastProviderIdInteractor.saveProviderId(it)
            }

            // The provider id is saved first, while the stored subscription can still be decoded
            // before it is removed below.
            val configGroupsCache = configGroupList.firstOrNull { it.subId == subscriptionId }

            // A missing interval counts as 0, so only a positive interval calls the updater.
            if ((configGroupsCache?.subscriptionItem?.metaParams?.profileUpdateInterval ?: 0) > 0) {
                SubscriptionUpdater.update(subscriptionId)
            }

            // Collect the server ids first, then remove each server
            configGroupList.toList()
                .firstOrNull { it.subId == subscriptionId }
                ?.configs
                ?.map { it.guid }
                ?.forEach { id ->
                    removeServer(id, false)
                }

            MmkvManager.removeItem(subscriptionId)

            // Observers receive the list after both removals.
            prepareConnection()
        }
    }

    /** Reloads the list after one subscription was stored again. */
    fun refreshSubscription(subId: String) = reloadServerList()

    /**
     * Removes a server. With reselect, a removed selection moves to the first server left in the
     * same group, else it is cleared.
     */
    fun removeServer(guid: String, reselect: Boolean) {
        val config = MmkvManager.decodeServerConfig(guid)
        MmkvManager.removeServer(guid)
        if (mmkv().decodeString("SELECTED_SERVER") != guid) return
        val next = if (reselect && config != null) {
            MmkvManager.getServersByGroup(config.subscriptionId).keys.firstOrNull()
        } else null
        if (next != null) mmkv().encode("SELECTED_SERVER", next) else mmkv().remove("SELECTED_SERVER")
    }

    fun commit() = reloadServerList()

    /** Adds whole Xray JSON configs (named by their remarks) as CUSTOM servers of the plain server list. */
    fun appendCustomConfig(json: String) {
        val configs = HappConfigManager.parseCustomConfigs(json)
            .ifEmpty { throw JsonSyntaxException(IllegalArgumentException("no outbounds")) }
        configs.forEach { MmkvManager.encodeServerConfig(UUID.randomUUID().toString().replace("-", ""), it) }
    }

    /** The ping a group's subscription asks for; TCP when it names none. */
    private fun pingTypeOf(group: ConfigGroupsCache?): EPingType =
        group?.subscriptionItem?.metaParams?.pingType ?: EPingType.TCP

    private suspend fun showStatusMessage(@StringRes message: Int) = showToast(message)

    /** Real pings: the clicked group first, then every other group (all of them for null). */
    fun testRealPing(subId: String?) {
        viewModelScope.launchSafely(Dispatchers.IO) {
            testAllSubRealPing(configGroupList.toList(), subId ?: "")
        }
    }

    private suspend fun testAllSubRealPing(
        configGroups: List<ConfigGroupsCache>,
        subId: String
    ) {
        showStatusMessage(R.string.connection_test_testing)
        // The clicked group is tested first so its results come in before the rest. If no group
        // matches subId, only the loop below runs.
        val clickedGroup = configGroups.find { it.subId == subId }
        clickedGroup?.configs?.forEach { serverCache ->
            val result = XRayConfigUtil.buildConfig(getApplication(), serverCache.guid)
            if (result.success) {
                saveRealPingResult(serverCache.guid, result.json)
            }
        }
        // Every other group follows. Servers whose config fails to build are skipped and get no saved
        // result.
        configGroups.filter { it.subId != subId }.forEach { groupCache ->
            groupCache.configs.forEach { serverCache ->
                val result = XRayConfigUtil.buildConfig(getApplication(), serverCache.guid)
                if (result.success) {
                    saveRealPingResult(serverCache.guid, result.json)
                }
            }
        }
    }

    /** Pings every server of a group the way its subscription asks. */
    fun pingSubscription(subId: String) {
        val group = configGroupList.firstOrNull { it.subId == subId } ?: return
        viewModelScope.launchSafely(Dispatchers.IO) {
            showStatusMessage(R.string.connection_test_testing)
            group.configs.forEach { testServer(pingTypeOf(group), it.guid, it.config) }
        }
    }

    /** Pings one server the way its subscription asks. */
    fun pingServer(guid: String) {
        val group = configGroupList.firstOrNull { g -> g.configs.any { it.guid == guid } } ?: return
        val server = group.configs.first { it.guid == guid }
        viewModelScope.launchSafely(Dispatchers.IO) {
            showStatusMessage(R.string.connection_test_testing)
            testServer(pingTypeOf(group), guid, server.config)
        }
    }

    private suspend fun testServer(type: EPingType, guid: String, config: ServerConfig) {
        when (type) {
            EPingType.REAL -> {
                // If the config fails to build, nothing is saved and no error is reported.
                val result = XRayConfigUtil.buildConfig(getApplication(), guid)
                if (result.success) {
                    saveRealPingResult(guid, result.json)
                }
            }
            // Servers without an outbound are skipped and keep their earlier result.
            EPingType.TCP -> config.getProxyOutbound()?.let { saveTcpPingResult(guid, it) }
            EPingType.ICMP -> config.getProxyOutbound()?.let { saveIcmpPingResult(guid, it) }
        }
    }

    private suspend fun saveRealPingResult(guid: String, json: String) {
        updateServerPing(SpeedtestUtil.realPing(json), guid)
    }

    private suspend fun saveTcpPingResult(guid: String, outbound: XRayConfig.OutboundBean) {
        val host = outbound.getServerAddress() ?: return
        val port = outbound.settings?.vnext?.firstOrNull()?.port ?: outbound.settings?.servers?.firstOrNull()?.port ?: return
        // A failed connect is saved as -1, like a failed reply.
        val delay = SpeedtestUtil.tcpPing(host, port) { it.toString() }
        updateServerPing(delay ?: -1L, guid)
    }

    private suspend fun saveIcmpPingResult(guid: String, outbound: XRayConfig.OutboundBean) {
        val host = outbound.getServerAddress() ?: return
        var result = -1L
        SpeedtestUtil.pingIcmp(host, object : PingListener {
            override fun onPing(latency: Long) {
                // Example: 42 and 0 are applied unchanged, and anything below -1 becomes -1.
                result = latency.takeIf { it > -1 } ?: -1L
            }

            override fun onPingException() {
                // A ping exception is applied as -1, the same as a failed reply.
                result = -1L
            }
        })
        updateServerPing(result, guid)
    }

    private suspend fun updateServerPing(
        pingTime: Long,
        guid: String,
    ) {
        if (guid.isNotBlank()) {
            // An unknown guid starts from a new record with 0; only ping is overwritten.
            val aff = MmkvManager.load(guid) ?: ServerAffiliationInfo(0L)
            aff.ping = pingTime
            MmkvManager.storage().encode(guid, Gson().toJson(aff))
        }

        // Reloads from storage so the row shows the record just saved.
        prepareConnection()

        // Once every pending server has reported, run the callback and reset it
        if (autoConnectGuids.contains(guid)) {
            autoConnectGuids.remove(guid)
            // A guid that was never pending, or was already removed, cannot trigger the callback.
            if (autoConnectGuids.isEmpty()) {
                val done = onPingFinished
                onPingFinished = {}
                withContext(Dispatchers.Main) { done() }
            }
        }
    }

    /**
     * The API answers for subscriptions whose restriction or extra status is not known yet.
     */
    fun requestApi(baseUrl: ApiManager.ApiBaseUrl) {
        viewModelScope.launchSafely(Dispatchers.IO) {
            // The answers are matched against the loaded list, so its first load comes first.
            subscriptionsFlow.first { it != null }
            checkSubscriptionsWithUndefinedStatuses(baseUrl)
        }
    }

    private val checkExtraIdsInteractor = lazy { CheckExtraIdsInteractor() }

    private suspend fun checkSubscriptionsWithUndefinedStatuses(baseUrl: ApiManager.ApiBaseUrl) {
        checkExtraIdsInteractor.value.checkSubscriptionsWithUndefinedStatuses(
            baseUrl,
            this::changeSubRestrictedStatus,
            this::changeSubExtraStatus,
        )
    }

    private fun changeSubRestrictedStatus(subId: String, status: SubscriptionRestrictedStatus) {
        viewModelScope.launchSafely(Dispatchers.IO) {
            // An unknown id still refreshes the list before stopping.
            val itemToSave = subscriptions.find { it.first == subId } ?: run {
                refresh()
                return@launchSafely
            }

            if (!status.isAvailable) {
                // Read before any server is removed; it decides below whether the selection must
                // reload.
                val currentGroup = loadCurrentConfigGroup()
                val selectedServer = mmkv().decodeString("SELECTED_SERVER")
                configGroupList.find { it.subId == subId }?.configs?.let { servers ->
                    for (config in servers) {
                        // Clear the stored selection when it points at a server being deleted.
                        if (selectedServer == config.guid) {
                            mmkv().remove("SELECTED_SERVER")
                        }
                        MmkvManager.removeServer(config.guid)
                    }
                }

                if (currentGroup?.subId == subId) {
                    Utils.reloadSelection(subId)
                }
            }

            // Restriction, extra status and availability are saved together as one JSON record under
            // the subscription id.
            itemToSave.second?.let { toSave ->
                MmkvManager.subStorage.encode(subId, Gson().toJson(toSave.apply {
                    setRestriction(status.message, ApiManager.getHashedDomain(this).getOrNull()?.getHash())
                    extraStatus = status.extraStatusCode
                    isActive = status.isAvailable
                }))
            }

            refresh()
        }
    }

    private fun changeSubExtraStatus(subId: String, status: SubscriptionExtraStatus) {
        // Runs on the caller's thread, unlike the restricted path. An unknown id skips saving, but the
        // list is still reloaded.
        val index = subscriptions.indexOfFirst { it.first == subId }
        if (index >= 0) {
            subscriptions[index].second?.let { toSave ->
                MmkvManager.subStorage.encode(subId, Gson().toJson(toSave.apply {
                    extraStatus = status.code
                    // Check time in epoch milliseconds.
                    extraStatusCheckedAt = System.currentTimeMillis()
                }))
            }
        }

        refresh()
    }

    /** A start from the power button runs with routing, whatever a run without routing left. */
    fun prepareStart() {
        mmkv().encode("pref_run_without_routing", false)
    }

    /** Time since the app started, ticking once a second while the view model lives. */
    val elapsed = MutableStateFlow<Long?>(null)

    fun applyStartupValue(value: Long) {
        viewModelScope.launchSafely { StartTimerAction(this@MainViewModel, System.currentTimeMillis() - value).run() }
    }
}
