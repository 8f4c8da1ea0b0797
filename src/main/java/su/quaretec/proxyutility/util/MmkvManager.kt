package su.quaretec.proxyutility.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.dto.ServerAffiliationInfo
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SubscriptionItem

/**
 * The stores: settings and the selected server in the default store, subscriptions (JSON under
 * their id) in SUB, servers (JSON under their guid) in SERVER_RAW, ping results in SERVER_AFF.
 */
object MmkvManager {
    const val ID_MAIN = "MAIN"
    private val gson = Gson()

    val mainStorage: MMKV get() = MMKV.defaultMMKV()
    val settingsStorage: MMKV get() = MMKV.defaultMMKV()
    val subStorage: MMKV by lazy(SubStorageFactory)
    val serverRawStorage: MMKV by lazy(ServerRawStorageFactory)

    fun storage(): MMKV = MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE)

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverRawStorage.decodeString(guid)?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, ServerConfig::class.java) }

    fun encodeServerConfig(guid: String, config: ServerConfig) {
        serverRawStorage.encode(guid, gson.toJson(config))
    }

    fun getAllServerKeys(): List<String> = serverRawStorage.allKeys().toList()

    /** Servers of one subscription, by guid, in the order they were stored. */
    fun getServersByGroup(groupId: String?): Map<String, ServerConfig> =
        getAllServerKeys().mapNotNull { key -> decodeServerConfig(key)?.let { key to it } }
            .filter { it.second.subscriptionId == (groupId ?: "") }
            .toMap(LinkedHashMap())

    fun loadServers(): List<Pair<String, ServerConfig>> =
        getAllServerKeys().mapNotNull { key -> decodeServerConfig(key)?.let { key to it } }

    /** Removes a server with its ping result. */
    fun removeServer(guid: String) {
        serverRawStorage.remove(guid)
        storage().remove(guid)
    }

    fun decodeSubscription(subId: String): SubscriptionItem? =
        subStorage.decodeString(subId)?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        subStorage.allKeys().mapNotNull { id -> decodeSubscription(id)?.let { id to it } }
            .sortedBy { it.second.createdAt }

    fun saveSubscription(item: SubscriptionItem, subId: String) {
        subStorage.encode(subId, gson.toJson(item))
    }

    /** Removes a subscription record (its servers are removed by the caller). */
    fun removeItem(subId: String) {
        subStorage.remove(subId)
    }

    fun load(guid: String): ServerAffiliationInfo? =
        storage().decodeString(guid)?.let { gson.fromJson(it, ServerAffiliationInfo::class.java) }
}
