/*
 * Holds the state for choosing which apps go through the proxy: the mode, the search query, the
 * full app list, a set of selected package names and the filtered list on screen. A coroutine
 * started in init recomputes shownApps whenever allApps or query changes, so other methods only
 * update those inputs. loadApps reads the stored package set before loading apps, because each
 * loaded app's checkState is taken from that set. Mode and selection changes are written to MMKV
 * storage as soon as state is updated.
 */
package su.quaretec.proxyutility.feature.proxy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.Collator
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.data.ProxyAppsRepository
import su.quaretec.proxyutility.dto.AppInfo
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.interfaces.StateHolder
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

class PerAppProxyViewModel : ViewModel(), StateHolder<PerAppProxyState> {
    /**
     * Comparison follows the default locale, so names sort in the user's language order rather
     * than by raw character codes.
     */
    val collator = Collator.getInstance()

    // Orders the shown apps
    private val appNameOrder = compareBy<AppInfo, String>(collator) { it.appName }
    private val mutableState = MutableStateFlow(
        PerAppProxyState(
            currentMode = PerAppProxyMode.OFF,
            query = "",
            shownApps = persistentListOf(),
            blacklist = persistentSetOf(),
            allApps = persistentListOf()
        )
    )

    override val state = mutableState.asStateFlow()

    init {
        // Keeps shownApps filtered by the query and sorted
        viewModelScope.launchSafely {
            // Deduplicating each field means edits to other fields, including the shownApps write
            // below, do not re-run the filter and sort.
            val allAppsFlow = state.map { it.allApps }.distinctUntilChanged()
            val queryFlow = state.map { it.query }.distinctUntilChanged()

            allAppsFlow.combine(queryFlow) { allApps, query ->
                val query = query.trim().lowercase()

                return@combine (if (query.isEmpty()) {
                    allApps
                } else allApps.filter { app ->
                    app.appName.lowercase().contains(query) ||
                        app.packageName.lowercase().contains(query)
                }).sortedWith(appNameOrder).toPersistentList()
            }
                .distinctUntilChanged()
                .flowOn(Dispatchers.IO)
                .collectLatest { sortedApps ->
                    mutableState.update { it.copy(shownApps = sortedApps) }
                }
        }
    }

    fun setMode(mode: PerAppProxyMode) {
        mutableState.update { it.copy(currentMode = mode) }
        // The mode is stored by ordinal, so reordering the enum constants would change which mode
        // a stored value maps back to.
        ProxyAppsRepository.mmkv.encode(AppConfig.PREF_PER_APP_PROXY_MODE, mode.ordinal)
    }

    fun setQuery(query: String) {
        mutableState.update { it.copy(query = query) }
    }

    /** Selects or unselects an app and stores the selected set. */
    fun toggleApp(app: AppInfo) {
        val blacklist = state.value.blacklist.let {
            // Persistent sets return a new set, so the same value goes into both the state and
            // storage.
            if (app.packageName in it) it.remove(app.packageName) else it.add(app.packageName)
        }
        mutableState.update { state ->
            state.copy(blacklist = blacklist, allApps = state.allApps.map {
                // Flips 0 to 1 and 1 to 0 for the toggled app only, keeping its check mark in step
                // with the set.
                if (it.packageName == app.packageName) it.copy(checkState = 1 - it.checkState) else it
            }.toPersistentList())
        }
        ProxyAppsRepository.mmkv.encode(AppConfig.PREF_PER_APP_PROXY_SET, blacklist)
    }

    fun loadApps(activity: PerAppProxyActivity) {
        viewModelScope.launchSafely {
            // Joining first ensures the set is in state before loadNetworkApps reads it to mark
            // apps.
            loadPerAppProxyBlacklist().join()
            loadNetworkApps(activity).join()
        }
    }

    fun loadCurrentMode() {
        viewModelScope.launchSafely {
            val mode = ProxyAppsRepository.loadPerAppProxyMode()

            mutableState.update { state ->
                state.copy(currentMode = mode)
            }
        }
    }

    private fun loadNetworkApps(activity: PerAppProxyActivity): Job =
        viewModelScope.launchSafely(Dispatchers.IO) {
            val apps = ProxyAppsRepository.loadNetworkAppList(activity)

            val selectedApps = apps.map { app ->
                app.copy(
                    checkState = if (state.value.blacklist.contains(app.packageName)) 1 else 0
                )
            }.toPersistentList()

            mutableState.update { state -> state.copy(allApps = selectedApps) }
        }

    private fun loadPerAppProxyBlacklist(): Job =
        viewModelScope.launchSafely(Dispatchers.IO) {
            val apps = ProxyAppsRepository.loadPerAppProxyBlacklist()

            mutableState.update { state -> state.copy(blacklist = apps.toPersistentSet()) }
        }
}
