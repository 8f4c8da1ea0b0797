/*
 * Tracks geoip and geosite downloads for route profiles, keyed by the target file path, and saves
 * each entry's path and state as a JSON list in an MMKV store so a later instance can report
 * finished or interrupted downloads. downloadFiles registers an entry, launches a coroutine that
 * collects the download flow, sends progress to listeners and passes terminal states to
 * endDownload, which sets or clears the profile's update time. Listeners attach to or detach from
 * entries by path. The entry list is shared mutable state, and the methods that change it call
 * saveData afterwards.
 */
package su.quaretec.proxyutility.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.util.enums.StateDownloadFile
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener

class DownloadGeoFilesManager() {
    /**
     * Opened in multi-process mode, so other processes using the same ID share this store.
     */
    private val storage by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    /**
     * SupervisorJob lets one failed download coroutine end without cancelling the others; work
     * starts on Main and hops to IO only for repository and storage calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * downloadFiles removes any entry with the same path before adding one, so each path has at
     * most one entry.
     */
    private val geoFiles: ArrayList<DataDownloadGeoFiles> = arrayListOf()
    private val repository get() = HappApplication.instance.routeSettingsRepository

    /**
     * listeners is null for entries restored from storage, so listeners attached to those entries
     * are not kept.
     */
    data class DataDownloadGeoFiles(
        var path: String,
        var job: Job?,
        var state: StateDownloadFile,
        val listeners: ArrayList<DownloadGeoFilesListener>?
    )

    init {
        /**
         * Restores the saved list once per instance, before any download is registered.
         */
        storage.decodeString("listDataDownloadGeoFilesInStorage")?.let {
            geoFiles.clear()
            val result =
                try {
                    val list: ArrayList<Map<String, String?>>? =
                        Gson().fromJson(it, ArrayList<Map<String, String?>>().javaClass)
                    // The success value is just the Unit from forEach; only a failure is acted on
                    // below.
                    Result.success(
                        list?.forEach { map ->
                            var state = map["state"]
                                ?.let { name -> StateDownloadFile.entries.find { it.name == name } }
                                ?: StateDownloadFile.SUCCESS

                            // A missing or unknown state name becomes SUCCESS. A stored START or
                            // PROGRESS has no job left after a restart, so it becomes FAILURE and
                            // attachListener reports it as finished.
                            if (
                                state == StateDownloadFile.START ||
                                state == StateDownloadFile.PROGRESS
                            ) state = StateDownloadFile.FAILURE

                            // Maps without a path are skipped.
                            map["path"]?.let { path ->
                                geoFiles.add(DataDownloadGeoFiles(path, null, state, null))
                            }
                        }
                    )
                } catch (e: Throwable) {
                    // Cancellation and interruption are rethrown; only parse errors are turned
                    // into a failure.
                    if (e is InterruptedException || e is CancellationException) throw e
                    Result.failure(e)
                }
            // After a parse error the saved key is dropped, but entries added before the error
            // stay in geoFiles.
            if (result.exceptionOrNull() != null) storage.remove("listDataDownloadGeoFilesInStorage")
        }
    }

    /**
     * Called from the collecting coroutine when the flow reports a terminal state.
     */
    private suspend fun endDownload(geoFileType: GeoFileType, profile: RouteSettingsCache, success: Boolean) {
        val filePath = resolveFilePath(geoFileType, profile)
        // Success stamps the current epoch milliseconds; failure clears the timestamp to null.
        val now = if (success) Date().time else null
        when (geoFileType) {
            GeoFileType.GEOIP -> profile.settings.geoipUpdated = now
            GeoFileType.GEOSITE -> profile.settings.geositeUpdated = now
        }

        geoFiles.find { it.path == filePath }?.let { file ->
            if (!success) {
                file.state = StateDownloadFile.FAILURE
            } else {
                // On success the entry leaves the list before listeners run, so the saveData below
                // no longer persists it; the local reference still holds the listeners.
                removeDownload(file.path, false)
                withContext(Dispatchers.IO) {
                    repository.saveProfile(profile)
                }
                file.state = StateDownloadFile.SUCCESS
            }
            file.listeners?.forEach { it.onFinished(profile.name, success) }
            saveData()
        }
    }

    /**
     * Drops both entries without cancelling their jobs, so a running download keeps going but its
     * terminal state finds no entry.
     */
    suspend fun checkIfProfileRemove(profile: RouteSettingsCache) {
        removeDownload(resolveFilePath(GeoFileType.GEOSITE, profile), false)
        removeDownload(resolveFilePath(GeoFileType.GEOIP, profile), false)
    }

    /**
     * Downloads one geo file for a profile and reports progress and the result to the given
     * listener and any listener attached later.
     */
    suspend fun downloadFiles(
        fileType: GeoFileType,
        profile: RouteSettingsCache,
        downloadGeoFilesListener: DownloadGeoFilesListener
    ) {
        val link =
            when (fileType) {
                GeoFileType.GEOIP -> profile.settings.geoipUrl
                GeoFileType.GEOSITE -> profile.settings.geositeUrl
            }
        val filesPath = resolveFilePath(fileType, profile)

        // Cancels a running download for the same path, then replaces its entry.
        removeDownload(filesPath, true)
        geoFiles.add(
            DataDownloadGeoFiles(filesPath, job = null, StateDownloadFile.START, arrayListOf(downloadGeoFilesListener))
        )

        val savedProfileName = profile.name
        // The result is kept so that on success the profile is reactivated only if this reset
        // applied to it.
        val shouldResetProfile = withContext(Dispatchers.IO) {
            repository.resetProfileIfCurrent(savedProfileName)
        }

        downloadGeoFilesListener.onStarted()
        val job: Job =
            scope.launchSafely(Dispatchers.Main) {
                // An invalid URL never starts a flow and is recorded as LINK_NOT_CORRECT.
                if (Utils.isValidUrl(link)) {
                    val fileName = fileType.fileName
                    // Builds the same directory-plus-file-name path as resolveFilePath, using File
                    // joining.
                    val savePath = File(File(profile.settings.geoFilesPath), fileName).path
                    // onEach runs before takeWhile, so SUCCESS, FAILURE and LINK_NOT_CORRECT reach
                    // endDownload but never reach collect. The final info is not sent to onProgress
                    // and does not overwrite the state with PROGRESS.
                    DownloadsUtil.downloadFile(0L, savePath, link)
                        .flowOn(Dispatchers.IO)
                        .onEach { info ->
                            when (info.state) {
                                StateDownloadFile.SUCCESS -> {
                                    endDownload(fileType, profile, true)
                                    // Checked after endDownload has saved the profile.
                                    val isProfileInUse = repository.isProfileInUse(profile)
                                    // The profile is made active again only if the earlier reset
                                    // applied to it and it is not in use now.
                                    if (shouldResetProfile && !isProfileInUse) {
                                        repository.reactivateProfile(profile.name)
                                    }
                                }

                                // Both failure kinds clear the timestamp through endDownload and
                                // reset the profile again if it is current.
                                StateDownloadFile.FAILURE, StateDownloadFile.LINK_NOT_CORRECT -> {
                                    endDownload(fileType, profile, false)
                                    // Reset immediately on failure
                                    withContext(Dispatchers.IO) {
                                        repository.resetProfileIfCurrent(profile.name)
                                    }
                                }

                                else -> {}
                            }
                        }
                        .takeWhile { resourcesState ->
                            resourcesState.state !in listOf(
                                StateDownloadFile.SUCCESS,
                                StateDownloadFile.FAILURE,
                                StateDownloadFile.LINK_NOT_CORRECT
                            )
                        }
                        .collect { downloadingInfo ->
                            geoFiles
                                .find { it.path == filesPath }
                                ?.let { file ->
                                    file.listeners?.forEach { it.onProgress(downloadingInfo) }
                                    // Every emission that passes takeWhile marks the entry as
                                    // PROGRESS.
                                    file.state = StateDownloadFile.PROGRESS
                                }
                        }
                } else {
                    // The timestamp is cleared and saved, but unlike SUCCESS the entry stays in
                    // the list with its listeners.
                    when (fileType) {
                        GeoFileType.GEOIP -> profile.settings.geoipUpdated = null
                        GeoFileType.GEOSITE -> profile.settings.geositeUpdated = null
                    }
                    withContext(Dispatchers.IO) { repository.saveProfile(profile) }
                    geoFiles.find { it.path == filesPath }?.let { file ->
                        file.state = StateDownloadFile.LINK_NOT_CORRECT
                        file.listeners?.forEach { it.onFinished(profile.name, false) }
                    }
                    saveData()
                }
            }
        // The entry is looked up again by path; if it is gone by now, the job is not recorded.
        geoFiles.find { it.path == filesPath }?.job = job
        saveData()
    }

    /**
     * Returns the backing list itself, so callers see later changes.
     */
    fun getGeoFiles(): List<DataDownloadGeoFiles?> = geoFiles

    fun attachListener(path: String, listener: DownloadGeoFilesListener): Boolean {
        // Returns true only when the listener joins a running download; finished entries answer at
        // once and false, and unknown paths give false with no callback.
        return geoFiles.find { it.path == path }?.let { file ->
            val filesPath = file.path
            // Name of the directory that contains the file
            val profileName =
                filesPath.reversed().substring(filesPath.reversed().indexOf("/").plus(1)).let { name ->
                    name.substring(0, name.indexOf("/")).reversed()
                }
            // Takes the name of the parent directory. For "/a/Home/file.dat", the reversed text
            // after its first slash is "emoH/a/", which is cut at its next slash to give "emoH"
            // and reversed to "Home". The path needs a slash on each side of that directory, or
            // substring throws.
            when (file.state) {
                StateDownloadFile.START, StateDownloadFile.PROGRESS -> {
                    listener.onStarted()
                    // Restored entries are never START or PROGRESS, so a null list does not occur
                    // for them here.
                    file.listeners?.add(listener)
                    true
                }

                StateDownloadFile.SUCCESS -> {
                    listener.onFinished(profileName, true)
                    false
                }

                StateDownloadFile.FAILURE, StateDownloadFile.LINK_NOT_CORRECT -> {
                    listener.onFinished(profileName, false)
                    false
                }
            }
        } ?: false
    }

    /**
     * With cancelJob false, the running job keeps going after its entry is removed.
     */
    private suspend fun removeDownload(
        path: String,
        cancelJob: Boolean
    ) {
        geoFiles.find { it.path == path }?.let { file ->
            if (cancelJob) file.job?.cancel()
            geoFiles.remove(file)
            saveData()
        }
    }

    companion object {
        /**
         * For filesPath "/base/Home" the result is "/base/Home/" followed by the file name.
         */
        private fun buildFilePath(
            fileType: GeoFileType,
            filesPath: String
        ): String = "$filesPath/${fileType.fileName}"

        /**
         * Callers use this path as the key when looking up entries in geoFiles.
         */
        fun resolveFilePath(
            geoFileType: GeoFileType,
            profile: RouteSettingsCache
        ): String = buildFilePath(geoFileType, "${profile.settings.geoFilesPath}")
    }

    /**
     * Has no effect when no entry or listener matches.
     */
    fun detachListener(geoFileType: GeoFileType, profile: RouteSettingsCache, listener: DownloadGeoFilesListener) {
        val path = resolveFilePath(geoFileType, profile)
        geoFiles.find { it.path == path }?.listeners?.remove(listener)
    }

    fun removeListener(listener: DownloadGeoFilesListener) {
        // The listener is removed from every entry that holds it.
        for (file in geoFiles) file.listeners?.remove(listener)
    }

    suspend fun saveData() {
        // The list is read on the caller's thread (Main), where it changes; only the store writes on IO.
        val list = geoFiles.map { mapOf("path" to it.path, "state" to it.state.name) }
        withContext(Dispatchers.IO) {
            // An empty list removes the key, so the next init restores nothing.
            if (list.isNotEmpty()) {
                storage.encode("listDataDownloadGeoFilesInStorage", Gson().toJson(list))
            } else {
                storage.remove("listDataDownloadGeoFilesInStorage")
            }
        }
    }

    /**
     * old and new are compared as the directory part of stored paths, so they must match the
     * profile's geoFilesPath exactly. The job, state and listeners stay on the renamed entries.
     */
    suspend fun updateIfProfileRenamed(old: String, new: String) {
        geoFiles
            .find { it.path == buildFilePath(GeoFileType.GEOSITE, old) }
            ?.let { file ->
                file.path = buildFilePath(GeoFileType.GEOSITE, new)
                saveData()
            }

        geoFiles
            .find { it.path == buildFilePath(GeoFileType.GEOIP, old) }
            ?.let { file ->
                file.path = buildFilePath(GeoFileType.GEOIP, new)
                saveData()
            }
    }
}
