/*
 * Handles a tap on a search result and is passed to the adapter as a plain (String) -> Unit
 * callback. It adds the rule to the view model's selectedRules once, then appends it to the stored
 * profile's list that matches the routing type and the item's prefix, and saves the profile. Last,
 * it re-sorts the rule names, regroups them and refilters the shown list.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.util.enums.GeoFileType

internal class RuleSelectionHandler(private val activity: RoutingSettingsEditSearchActivity) : (String) -> Unit {
    override operator fun invoke(item: String) {
        val viewModel = activity.getViewModel()
        val ruleNamesList = viewModel.ruleNames
        val repository = viewModel.repository
        val selectedRules = viewModel.selectedRules

        // A repeated tap returns here, before the profile or the list is touched.
        if (selectedRules.contains(item)) return
        selectedRules.add(item)

        // Any item without the "geosite:" prefix counts as GEOIP, including one with no prefix at
        // all.
        val geoFileType = if (item.startsWith("geosite:")) GeoFileType.GEOSITE else GeoFileType.GEOIP
        // If no profile matches, nothing is saved, but the selection is still recorded and the
        // list still refreshes.
        val appConfig = repository.findProfile(viewModel.profileName)
        appConfig?.let { config ->
            val routingRules = config.settings
            when (viewModel.routingType) {
                ERoutingSettingsType.PROXY -> when (geoFileType) {
                    GeoFileType.GEOIP -> routingRules.proxyIpRules.add(item)
                    GeoFileType.GEOSITE -> routingRules.proxyDomainRules.add(item)
                }
                ERoutingSettingsType.DIRECT -> when (geoFileType) {
                    GeoFileType.GEOIP -> routingRules.directIpRules.add(item)
                    GeoFileType.GEOSITE -> routingRules.directDomainRules.add(item)
                }
                ERoutingSettingsType.BLOCK -> when (geoFileType) {
                    GeoFileType.GEOIP -> routingRules.blockIpRules.add(item)
                    GeoFileType.GEOSITE -> routingRules.blockDomainRules.add(item)
                }
            }

            repository.saveProfile(config)
        }

        // The prefix comes from the screen's geoFileType, not from the item. Its length goes to
        // groupByLetter: 6 for "geoip:" and 8 for "geosite:".
        val geoFileConstant = when (viewModel.geoFileType) {
            GeoFileType.GEOIP -> "geoip:"
            GeoFileType.GEOSITE -> "geosite:"
        }

        // Sorts ruleNames in place before grouping.
        ruleNamesList.sort()
        viewModel.items.value = viewModel.groupByLetter(ruleNamesList, geoFileConstant.length)

        viewModel.filterItems()?.let {
            viewModel.onRulesLoaded(ArrayList(it))
        }
    }
}
