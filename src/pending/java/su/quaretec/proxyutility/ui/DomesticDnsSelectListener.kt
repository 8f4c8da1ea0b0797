/*
 * Handles choices in the domestic DNS spinner. A valid position clears any highlight and turns the
 * position into a DNS type. The listener then updates which fields the activity shows for that
 * type, stores the type in the shared cache, saves the profile and sends the service the same
 * message the text watchers send.
 */
package su.quaretec.proxyutility.ui

import android.view.View
import android.widget.AdapterView
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.enums.EDnsType
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.UIUtil

class DomesticDnsSelectListener(
    private val cache: RouteSettingsCache,
    private val activity: RoutingRulesActivity
) : AdapterView.OnItemSelectedListener
{
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
    {
        // A negative position highlights the DNS layout and leaves the saved type unchanged.
        if (position >= 0)
        {
            UIUtil.resetLayout(activity.binding.root)
        }
        else
        {
            UIUtil.applyLayout(activity.binding.domesticDnsLayout, activity.binding.root, activity.resources)

            return
        }

        // Position indexes EDnsType.entries, so spinner items must follow the enum's declaration
        // order.
        val type = EDnsType.entries[position]

        activity.updateDomesticDnsVisibility(type)

        cache.settings.domesticDnsType = type

        // The type is assigned first, so the saved profile carries the new choice.
        activity.repository.saveProfile(cache)

        MessageUtil.sendToService(activity, 5, "")
    }

    override fun onNothingSelected(parent: AdapterView<*>?)
    {
        // Clearing the selection only removes the highlight.
        UIUtil.resetLayout(activity.binding.root)
    }
}
