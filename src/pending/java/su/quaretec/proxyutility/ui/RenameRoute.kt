/*
 * Renames the profile keyed by cache.name to text through the repository, handing an
 * ItemActionListener this activity, the cache and text.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache
import unnamed.ItemActionListener

suspend fun RoutingRulesActivity.renameRoute(cache: RouteSettingsCache, text: String)
{
    val id = cache.name

    repository.renameProfile(
        id,
        text,
        ItemActionListener(
            1,
            this,
            cache,
            text
        )
    )
}
