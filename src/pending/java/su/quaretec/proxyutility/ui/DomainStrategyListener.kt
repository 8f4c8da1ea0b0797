/*
 * Handles the domain strategy spinner in RoutingRulesActivity. A valid position picks an entry
 * from the routing_domain_strategy array, which is then stored in the profile cache, saved through
 * the activity's repository and sent to the service. A negative position only highlights the
 * domain strategy row.
 */
package su.quaretec.proxyutility.ui

import android.view.View
import android.widget.AdapterView
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.UIUtil

/**
 * Stores the selected domain strategy in the routing profile and saves it.
 */
class DomainStrategyListener(
  private val cache: RouteSettingsCache,
  private val activity: RoutingRulesActivity,
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(
    parent: AdapterView<*>?,
    view: View?,
    position: Int,
    id: Long,
  ) {
    // Nothing is saved here, and the highlight stays until a later valid selection or
    // onNothingSelected clears it.
    if (position < 0) {
      UIUtil.highlightView(
        activity.binding.clDomainStrategy,
        activity.binding.root,
        activity.resources
      )
      return
    }
    UIUtil.clearHighlight(activity.binding.root)
    // The spinner order must match this array, for example position 1 stores the array's second
    // entry.
    val domainStrategy = activity.resources.getStringArray(R.array.routing_domain_strategy)[position]
    cache.settings.domainStrategy = domainStrategy
    activity.repository.saveProfile(cache)
    // The service is notified only after the profile has been saved.
    MessageUtil.sendToService(
      activity,
      5,
      "",
    )
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
    UIUtil.clearHighlight(activity.binding.root)
  }
}
