/*
 * Copies each non-empty edit into the cache's note, saves the profile and then messages the
 * service with code 5; only afterTextChanged does anything.
 */
package su.quaretec.proxyutility.ui

import android.text.Editable
import android.text.TextWatcher
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.MessageUtil

class ValueTextWatcher(private val cache: RouteSettingsCache, private val activity: RoutingRulesActivity) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int)
    {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int)
    {
    }

    override fun afterTextChanged(editable: Editable?)
    {
        val text = editable.toString()

        // An empty field returns early, leaving the stored note unchanged.
        if(!text.isNotEmpty())
            return

        cache.settings.note = text

        activity.repository.saveProfile(cache)

        MessageUtil.sendToService(activity, 5, "")
    }
}
