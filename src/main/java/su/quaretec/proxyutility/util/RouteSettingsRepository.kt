package su.quaretec.proxyutility.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.io.File
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener

/**
 * The routing profiles: all of them as a JSON list under "pref_routing_profiles" in the settings
 * store, and the active one as its own JSON under "pref_routing_profile", which the core start
 * reads through load(). Each profile keeps its geo files in a folder named after it.
 */
class RouteSettingsRepository {
    private val storage: MMKV get() = MmkvManager.settingsStorage
    val downloadGeoFilesManager get() = HappApplication.instance.downloadGeoFilesManager

    /**
     * Profiles whose geo files checkGeoFiles is fetching.
     */
    val downloadingProfiles: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private val profiles = MutableStateFlow(getProfiles())
    private val refresh = MutableStateFlow(0L)

    // The second value only triggers a new emission (a change of the active profile); the
    // profiles are passed through unchanged
    val profilesFlow: Flow<List<RouteSettingsCache>> = combine(profiles, refresh) { list, _ -> list }

    /**
     * Success of a checkGeoFiles download counts toward activating its profile. On failure the
     * profile leaves the downloading set and, if it is the active profile, it is reset.
     */
    private val geoFilesListener = object : DownloadGeoFilesListener {
        override fun onProgress(info: DownloadFilesInfo) {}

        override fun onFinished(profileName: String, isSuccess: Boolean) {
            if (isSuccess) {
                onGeoFileDownloaded(profileName)
            } else {
                downloadingProfiles.remove(profileName)
                if (activeProfileName() == profileName) {
                    resetProfile()
                }
            }
        }

        override fun onStarted() {
            // no-op
        }
    }

    fun getProfiles(): List<RouteSettingsCache> =
        storage.decodeString(KEY_PROFILES)?.let { Gson().fromJson<List<RouteSettingsCache>>(it, RouteSettingsCacheListType().type) }
            ?: emptyList()

    fun findProfile(name: String?): RouteSettingsCache? = getProfiles().find { it.name == name }

    /**
     * Adds the profile or replaces the one of that name; a profile without a geo folder gets its
     * own. The active copy follows when it is the active profile; locked with setActiveProfile, so
     * a profile made active meanwhile (from the list as it was) still gets this save.
     */
    @Synchronized
    fun saveProfile(profile: RouteSettingsCache) {
        if (profile.settings.geoFilesPath.isEmpty()) profile.settings.geoFilesPath = geoFilesPath(profile.name)
        val list = getProfiles().filter { it.name != profile.name } + profile
        storeProfiles(list)
        if (activeProfileName() == profile.name) storage.encode(KEY_ACTIVE, Gson().toJson(profile))
    }

    /**
     * Removes the profile, its geo files and its download entries; an active profile is reset.
     */
    fun deleteProfile(profile: RouteSettingsCache) {
        storeProfiles(getProfiles().filter { it.name != profile.name })
        if (activeProfileName() == profile.name) resetProfile()
        File(profile.settings.geoFilesPath).deleteRecursively()
        HappApplication.applicationScope.launchSafely(Dispatchers.Main) {
            downloadGeoFilesManager.checkIfProfileRemove(profile)
        }
    }

    /**
     * Gives the profile a new name and moves its geo folder; onRenamed gets false when the name is
     * taken or the profile is gone.
     */
    suspend fun renameProfile(name: String, newName: String, onRenamed: ((Boolean) -> Unit)? = null) {
        val profile = findProfile(name)
        if (profile == null || findProfile(newName) != null) {
            onRenamed?.invoke(false)
            return
        }
        val wasActive = activeProfileName() == name
        val oldPath = profile.settings.geoFilesPath
        val renamed = profile.copy(name = newName, settings = profile.settings.copy(geoFilesPath = geoFilesPath(newName)))
        File(oldPath).renameTo(File(renamed.settings.geoFilesPath))
        storeProfiles(getProfiles().map { if (it.name == name) renamed else it })
        downloadGeoFilesManager.updateIfProfileRenamed(oldPath, renamed.settings.geoFilesPath)
        if (wasActive) setActiveProfile(newName)
        onRenamed?.invoke(true)
    }

    fun activeProfileName(): String? = load()?.name

    fun getActiveProfile(): RouteSettingsCache? = load()

    @Synchronized
    fun setActiveProfile(name: String) {
        val profile = findProfile(name) ?: return
        storage.encode(KEY_ACTIVE, Gson().toJson(profile))
        cache = profile
        refresh.value++
    }

    /**
     * No profile is active afterwards: the core runs without routing rules.
     */
    fun resetProfile() {
        storage.remove(KEY_ACTIVE)
        cache = null
        refresh.value++
    }

    /**
     * Returns true only when the profile was reset. A null profileName matches only a null current
     * profile.
     */
    fun resetProfileIfCurrent(profileName: String?): Boolean {
        if (activeProfileName() == profileName) {
            resetProfile()
            return true
        }
        return false
    }

    /**
     * Renews the active copy from the stored profile of that name.
     */
    fun updateSelectedProfile() {
        activeProfileName()?.let { setActiveProfile(it) }
    }

    fun isProfileInUse(profile: RouteSettingsCache): Boolean =
        activeProfileName() == profile.name || profile.name in downloadingProfiles

    /**
     * Takes back the reset made when its download started: the profile is active again.
     */
    fun reactivateProfile(name: String) = setActiveProfile(name)

    /**
     * Once both geo files of a checked profile are in, it leaves the downloading set and becomes
     * the active profile.
     */
    fun onGeoFileDownloaded(name: String) {
        val profile = findProfile(name) ?: return
        if (name in downloadingProfiles && hasGeoFiles(profile)) {
            downloadingProfiles.remove(name)
            setActiveProfile(name)
        }
    }

    /**
     * Forgets when the profile's geo files were fetched, so they count as missing until the new
     * download ends.
     */
    fun clearGeoFilesCache(name: String) {
        val profile = findProfile(name) ?: return
        profile.settings.geoipUpdated = null
        profile.settings.geositeUpdated = null
        saveProfile(profile)
    }

    /**
     * Both geo files are downloaded: each has its date and its file.
     */
    fun hasGeoFiles(cache: RouteSettingsCache): Boolean =
        cache.settings.geoipUpdated != null && cache.settings.geositeUpdated != null &&
            GeoFileType.entries.all { File(cache.settings.geoFilesPath, it.fileName).exists() }

    fun shouldShowGeoWarning(cache: RouteSettingsCache): Boolean = !hasGeoFiles(cache)

    /**
     * Downloads the profile's geo files when one is missing, forced, or older than the profile's
     * settings; returns the types whose download started.
     */
    suspend fun checkGeoFiles(
        profile: RouteSettingsCache,
        forceDownload: Map<GeoFileType, Boolean> = emptyMap(),
        clearCash: Boolean = false
    ): List<GeoFileType> {
        val filesWasDownloading = LinkedHashMap<GeoFileType, Boolean>()
        val missing = !hasGeoFiles(profile)
        downloadingProfiles.add(profile.name)
        for (type in GeoFileType.entries) downloadIfNeed(type, profile, missing, forceDownload, filesWasDownloading, clearCash)
        if (filesWasDownloading.isEmpty()) downloadingProfiles.remove(profile.name)
        return filesWasDownloading.keys.toList()
    }

    private suspend fun downloadIfNeed(
        type: GeoFileType,
        profileFile: RouteSettingsCache,
        filesMissing: Boolean,
        forceDownload: Map<GeoFileType, Boolean>,
        filesWasDownloading: LinkedHashMap<GeoFileType, Boolean>,
        clearCash: Boolean
    ) {
        // A missing timestamp counts as 0. For example, no stamp with updatedAt 5 gives 0 < 5, so
        // the file is stale. If both are missing, it is not stale.
        val lastFileChecked = (if (type == GeoFileType.GEOIP) profileFile.settings.geoipUpdated else profileFile.settings.geositeUpdated) ?: 0L
        val settingsUpdatedAt = profileFile.settings.updatedAt ?: 0L
        val hasUpdates = lastFileChecked < settingsUpdatedAt

        // Download when files are missing, forced for this file type, or the stored file is older than the settings
        if (filesMissing || forceDownload[type] == true || hasUpdates) {
            // Marked before the download call, so this records an attempt, not a success.
            filesWasDownloading[type] = true
            if (clearCash) {
                clearGeoFilesCache(profileFile.name)
            }
            // Completion goes to geoFilesListener, which clears the downloading state on failure.
            downloadGeoFilesManager.downloadFiles(type, profileFile, geoFilesListener)
        }
    }

    /**
     * Reads a profile from its link (export's form) and saves it; its files count as older than
     * it. A text that is no profile gives null. The result is told by a toast.
     */
    fun importProfile(text: String?): RouteSettingsCache? {
        val profile = try {
            val json = String(Base64.decode(text.orEmpty().trim().removePrefix(LINK_PREFIX), Base64.DEFAULT))
            Gson().fromJson(json, RouteSettingsCache::class.java)?.takeIf { it.name.isNotBlank() }
        } catch (e: RuntimeException) {
            null
        }
        if (profile == null) {
            showToast(context.getString(R.string.toast_malformed_json))
            return null
        }
        profile.settings.geoFilesPath = geoFilesPath(profile.name)
        profile.settings.updatedAt = Date().time
        saveProfile(profile)
        showToast(context.getString(R.string.toast_success))
        return profile
    }

    fun exportProfile(profile: RouteSettingsCache): String =
        LINK_PREFIX + Base64.encodeToString(Gson().toJson(profile).toByteArray(), Base64.NO_WRAP)

    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post { context.toast(message) }
    }

    private fun storeProfiles(list: List<RouteSettingsCache>) {
        storage.encode(KEY_PROFILES, Gson().toJson(list))
        profiles.value = getProfiles()
    }

    private fun geoFilesPath(name: String) = File(File(context.filesDir, "routing"), name).path

    companion object {
        private const val KEY_PROFILES = "pref_routing_profiles"
        private const val KEY_ACTIVE = "pref_routing_profile"
        private const val LINK_PREFIX = "happ://routing/"

        var cache: RouteSettingsCache? = null

        val context: Context get() = HappApplication.context()

        fun load(storage: MMKV = MmkvManager.settingsStorage): RouteSettingsCache? =
            storage.decodeString(KEY_ACTIVE)?.takeIf { it.isNotBlank() }
                ?.let { Gson().fromJson(it, RouteSettingsCache::class.java) }.also { cache = it }
    }
}
