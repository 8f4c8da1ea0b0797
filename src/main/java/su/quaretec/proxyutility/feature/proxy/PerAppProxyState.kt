/*
 * Holds the per-app proxy mode, a query, all apps, a blacklist of strings and the apps to show, as
 * one immutable value built on persistent collections.
 */
package su.quaretec.proxyutility.feature.proxy

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import su.quaretec.proxyutility.dto.AppInfo
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

data class PerAppProxyState(
    val currentMode: PerAppProxyMode,
    val query: String,
    val allApps: PersistentList<AppInfo>,
    val blacklist: PersistentSet<String>,
    val shownApps: PersistentList<AppInfo>
)
