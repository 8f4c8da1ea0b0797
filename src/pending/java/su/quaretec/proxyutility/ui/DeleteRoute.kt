/*
 * Deletes the cache's rules, disables pref_enable_rules once none remain, then closes the screen.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache

suspend fun RoutingRulesActivity.deleteRoute(cache: RouteSettingsCache)
{
    repository.deleteRules(cache.name)

    if (repository.rules.value.isEmpty())
        repository.settings.putBoolean("pref_enable_rules", false)

    finish()
}
