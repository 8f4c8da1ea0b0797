/*
 * Loads rule names from a geoip or geosite file for one routing profile and exposes them as a list
 * grouped under letter headers, with the profile's current rules marked. The caller sets filesDir
 * and calls initializeData, which reads the profile, routing type and file type from the Intent. A
 * coroutine then collects that profile's rules for the type, reads the names through Libxray, then
 * prefixes and sorts them before groupByLetter builds the list. The list is stored in items and
 * passed to onRulesLoaded, and on failure null goes to both; filterItems narrows items by
 * searchQuery.
 */
package su.quaretec.proxyutility.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import libxray.Libxray
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.GeoFileSearchCache
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.enums.GeoFileType

class RoutingSettingsEditSearchViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = HappApplication.instance.routeSettingsRepository

    /**
     * These defaults survive initializeData only when an extra is present but matches no enum
     * name.
     */
    internal var geoFileType: GeoFileType = GeoFileType.GEOIP
    internal var routingType: ERoutingSettingsType = ERoutingSettingsType.PROXY
    internal var profileName: String = ""
    /**
     * Holds the profile's IP and domain rules for routingType; groupByLetter marks an entry by
     * exact string match against this list.
     */
    internal val selectedRules = arrayListOf<String>()
    internal val ruleNames = arrayListOf<String>()
    /**
     * Fallback folder for a geo file the profile has not downloaded; it is read when the coroutine
     * runs.
     */
    var filesDir: String = ""

    /**
     * Gets the grouped list, or null after a load error; it is not called when the profile is
     * missing.
     */
    var onRulesLoaded: (ArrayList<GeoFileSearchCache>?) -> Unit = unchecked@{

    }

    val searchQuery = MutableLiveData("")
    val items = MutableLiveData<ArrayList<GeoFileSearchCache>?>()

    /**
     * Needs a sorted, non-empty list and is only correct on one, since it compares just the
     * character at prefixLength with the previous one. For geoip:cn, geoip:de, geoip:dk with
     * prefixLength 6 it yields header C, geoip:cn, header D, geoip:de, geoip:dk.
     */
    fun groupByLetter(str: ArrayList<String>, prefixLength: Int): ArrayList<GeoFileSearchCache> {
        val resultList: ArrayList<GeoFileSearchCache> = arrayListOf()

        // first() throws on an empty list, and get throws for a name no longer than its prefix.
        var f = str.first().get(prefixLength)

        resultList.add(GeoFileSearchCache(f.toString().uppercase(), true, isDelimiter = true))

        for (s in str) {
            if (f != s.get(prefixLength)) {
                f = s.get(prefixLength)
                resultList.add(GeoFileSearchCache(f.toString().uppercase(), true, isDelimiter = true))
            }
            resultList.add(GeoFileSearchCache(s, selectedRules.contains(s), isDelimiter = false))
        }

        return resultList
    }

    /**
     * Headers are filtered like rules, so a header survives only a query equal to its letter.
     * Because names keep the prefix, a query of geo matches every rule.
     */
    fun filterItems(): List<GeoFileSearchCache>? {
        val query = searchQuery.value
        val originalItems = items.value

        return if (query.isNullOrEmpty()) {
            originalItems
        } else {
            originalItems?.filter { it.name.contains(query, ignoreCase = true) }
        }
    }

    fun initializeData(intent: Intent) {
        profileName = intent.getStringExtra("routingNameProfile") ?: profileName

        // A missing extra is compared with PROXY.name and so yields PROXY, not the current value.
        routingType = ERoutingSettingsType.entries.firstOrNull {
            it.name == (intent.getStringExtra("routingSettingsEditType") ?: ERoutingSettingsType.PROXY.name)
        } ?: routingType

        geoFileType = GeoFileType.entries.firstOrNull {
            it.name == (intent.getStringExtra("routingSettingsGeoFileType") ?: GeoFileType.GEOIP.name)
        } ?: geoFileType

        viewModelScope.launchSafely(Dispatchers.Main){
            // An unknown profile ends the coroutine with items and the callback left untouched.
            val routeSettingsCache = repository.findProfile(profileName)?: return@launchSafely

            // Cleared first so repeated calls do not accumulate rules.
            selectedRules.clear()

            when(routingType) {
                ERoutingSettingsType.PROXY -> selectedRules.addAll(routeSettingsCache.settings.proxyIpRules + routeSettingsCache.settings.proxyDomainRules)
                ERoutingSettingsType.DIRECT -> selectedRules.addAll(routeSettingsCache.settings.directIpRules + routeSettingsCache.settings.directDomainRules)
                ERoutingSettingsType.BLOCK -> selectedRules.addAll(routeSettingsCache.settings.blockIpRules + routeSettingsCache.settings.blockDomainRules)
            }

            val geoFile = when(geoFileType) {
                // A file the profile has downloaded is read from the profile's geo files folder,
                // otherwise from filesDir.
                GeoFileType.GEOIP -> File(if(routeSettingsCache.settings.geoipUpdated != null) routeSettingsCache.settings.geoFilesPath else filesDir, GeoFileType.GEOIP.fileName)
                GeoFileType.GEOSITE -> File(if(routeSettingsCache.settings.geositeUpdated != null) routeSettingsCache.settings.geoFilesPath else filesDir, GeoFileType.GEOSITE.fileName)
            }

            try {
                // For a result of ["cn","us"], the next line yields cn and us; a result shorter
                // than four characters makes substring throw.
                val names = Libxray.loadGeoFileRuleNames(geoFile.path)
                // Strip the surrounding ["...“] brackets and quotes, then split on the "," separators
                val list = names.substring(2).substring(0,names.substring(2).length - 2).split("\",\"")

                ruleNames.clear()

                val prefix = when(geoFileType) {
                    GeoFileType.GEOIP -> "geoip:"
                    GeoFileType.GEOSITE -> "geosite:"
                }
                list.forEach {
                    // Lowercasing and adding the prefix give the geoip:cn form that is compared
                    // with the stored rules.
                    ruleNames.add(prefix + it.lowercase())
                }
                ruleNames.sort()

                // prefix.length, 6 or 8, makes groupByLetter read the first character after the
                // prefix.
                items.value = groupByLetter(ruleNames, prefix.length)
                items.value?.let { onRulesLoaded(it) }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine still stops. Other errors (a missing
                // file, an empty or malformed list) clear items and report null.
                if (e is InterruptedException || e is CancellationException) {
                    throw e
                }
                items.value = null
                onRulesLoaded(null)
            }
        }
    }
}
