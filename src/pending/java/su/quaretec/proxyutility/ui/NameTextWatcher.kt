/*
 * Writes each non-empty edit of the name field into the cache's name, saves the profile and then
 * messages the service. Only afterTextChanged does work; the other two callbacks are empty.
 */
package su.quaretec.proxyutility.ui

import android.text.Editable
import android.text.TextWatcher
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.extension.toast as showToast

class NameTextWatcher (private val cache: RouteSettingsCache, private val activity: RoutingRulesActivity) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int)
    {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int)
    {
    }

    override fun afterTextChanged(editable: Editable?)
    {
        val text = editable.toString()

        // Empty text returns early, so clearing the field never overwrites the stored name.
        if(!text.isNotEmpty())
            return

        // Text equal to the stored name is not saved; if name is "abc" and the field reads "abc",
        // the field is set to "ab".
        if (cache.settings.name == text)
        {
            activity.showToast(R.string.routing_settings_toast_different_name_domain)

            // Undo the last typed character
            val current = activity.binding.nameInput.text.toString()

            activity.binding.nameInput.text = Utils.toEditable(current.substring(0, current.length - 1))

            return
        }

        cache.settings.name = text

        activity.repository.saveProfile(cache)

        MessageUtil.sendToService(activity, 5, "")
    }
}
