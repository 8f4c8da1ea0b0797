/*
 * Depending on a count, either saves a server config as JSON under "REMOVED_SERVER" in main
 * storage, or clears that entry and sets "SELECTED_SERVER". The new selection is a group server
 * sharing the config's subscription or, when neither a key nor a config was given, the first
 * server whose subscription matches the group.
 */
package su.quaretec.proxyutility.util

import com.google.gson.Gson
import su.quaretec.proxyutility.dto.ServerConfig

private class BlockRestoreSelectRemoved(
    private val serverConfig: ServerConfig?,
    private val selectedKey: String?,
    private val groupId: String?
) : Function1<Int, Unit> {
    override operator fun invoke(count: Int) {
        // Zero and negative counts both take this branch, and Gson writes the text "null" when
        // serverConfig is null.
        if (count < 1) {
            HappConfigManager.getMainStorage()
                .encode("REMOVED_SERVER", Gson().toJson(serverConfig))
        } else {
            if (serverConfig != null) {
                val list = MmkvManager.getServersByGroup(groupId)
                val filteredMap =
                    LinkedHashMap<String, ServerConfig>().apply {
                        list.forEach { config ->
                            if (config.value.subscriptionId == serverConfig.subscriptionId) {
                                put(config.key, config.value)
                            }
                        }
                    }
                // Each match overwrites the same key, so the last entry in insertion order ends up
                // selected; with no matches the selection is left as it was.
                filteredMap.entries.forEach { pair ->
                    HappConfigManager.getMainStorage()
                        ?.encode("SELECTED_SERVER", pair.key)
                }
            }
            HappConfigManager.getMainStorage().remove("REMOVED_SERVER")
            if (selectedKey == null && serverConfig == null) {
                val fallbackKey =
                    MmkvManager.getAllServerKeys().firstOrNull { key ->
                        val loaded = MmkvManager.getServerConfig(key)
                        // A key whose config fails to load yields null here and so matches only a
                        // null groupId.
                        loaded?.subscriptionId == groupId
                    }
                if (fallbackKey != null) {
                    HappConfigManager.getMainStorage()
                        ?.encode("SELECTED_SERVER", fallbackKey)
                }
            }
        }
    }
}
