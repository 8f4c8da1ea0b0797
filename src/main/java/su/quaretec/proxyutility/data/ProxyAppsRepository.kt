/*
 * Reads per-app proxy data on the IO dispatcher. loadNetworkAppList turns installed packages that
 * request INTERNET, other than this app, into AppInfo entries. The other two loads read the stored
 * package set and mode index from one default MMKV instance, which is created lazily on first
 * access and also exposed as mmkv.
 */
package su.quaretec.proxyutility.data

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.dto.AppInfo
import su.quaretec.proxyutility.feature.proxy.PerAppProxyActivity
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

object ProxyAppsRepository {

    /**
     * Created on first use; the !! turns a null result into a NullPointerException at that point.
     */
    private val mmkvLazy = lazy { MMKV.defaultMMKV()!! }
    val mmkv: MMKV get() = mmkvLazy.value

    /** The app's label and icon; system apps are marked. Null for a package that is gone. */
    private fun convertPackageNameToAppInfo(packageName: String, packageManager: PackageManager): AppInfo? = try {
        val app = packageManager.getApplicationInfo(packageName, 0)
        val isSystem = app.flags and ApplicationInfo.FLAG_SYSTEM != 0
        AppInfo(app.loadLabel(packageManager).toString(), packageName, app.loadIcon(packageManager), 0, isSystem)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    suspend fun loadNetworkAppList(activity: PerAppProxyActivity) = withContext(Dispatchers.IO) {
        val packageManager = activity.packageManager
        // GET_PERMISSIONS fills requestedPermissions, which the filter checks; a package whose
        // array is null is excluded.
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)

        installedPackages.asSequence()
            .filter { pkg ->
                pkg.packageName != BuildConfig.APPLICATION_ID &&
                        pkg.requestedPermissions?.contains(Manifest.permission.INTERNET) ?: false
            }
            .map { pkg ->
                pkg.packageName
            }
            .mapNotNull { packageName ->
                convertPackageNameToAppInfo(packageName, packageManager)
            }
            .toList()
    }

    suspend fun loadPerAppProxyBlacklist() = withContext(Dispatchers.IO) {
        val mmkv = mmkvLazy.value
        // With nothing stored, the null default reaches orEmpty, so callers get an empty set.
        mmkv.decodeStringSet(AppConfig.PREF_PER_APP_PROXY_SET, null).orEmpty()
    }

    suspend fun loadPerAppProxyMode() = withContext(Dispatchers.IO) {
        val mmkv = mmkvLazy.value
        val index = mmkv.decodeInt(AppConfig.PREF_PER_APP_PROXY_MODE)
        // getOrElse maps an index outside the enum's range, such as -1, to OFF instead of
        // throwing.
        PerAppProxyMode.entries.getOrElse(index) { PerAppProxyMode.OFF }
    }
}
