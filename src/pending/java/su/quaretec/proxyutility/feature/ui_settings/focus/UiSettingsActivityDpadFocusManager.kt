/*
 * Wires D-pad movement between the two focus views of the UI settings screen. Each view gets a
 * listener whose handlers return the result of requestFocus, or false where no move is defined.
 * onFocusEnter sets touch focusability from the TV check, and bindDPadNavigation installs the
 * listeners.
 */
package su.quaretec.proxyutility.feature.ui_settings.focus

import su.quaretec.proxyutility.databinding.ActivityUiSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

class UiSettingsActivityDpadFocusManager(
    override val binding: ActivityUiSettingsBinding
) : DPadBindingFocusManager<ActivityUiSettingsBinding> {

    /**
     * This runs on every focus entry, so a UI mode change is picked up next time. Touch can
     * focus these views only on a TV.
     */
    override fun onFocusEnter() {
        val isTv = rootContext.isTv()
        binding.primaryFocusView.isFocusableInTouchMode = isTv
        binding.secondaryFocusView.isFocusableInTouchMode = isTv
    }

    override fun bindDPadNavigation() {
        // On the primary view, right moves focus to the secondary view, while up and menu request
        // focus on the primary view itself, so focus stays there.
        binding.primaryFocusView.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean = binding.primaryFocusView.requestFocus()
            override fun onDown(): Boolean = false
            override fun onLeft(): Boolean = false
            override fun onRight(): Boolean = binding.secondaryFocusView.requestFocus()
            override fun onCenter(): Boolean = false
            override fun onMenu(): Boolean = binding.primaryFocusView.requestFocus()
        })
        // On the secondary view, down moves back to the primary view, while up, right and menu
        // request focus on the secondary view itself.
        binding.secondaryFocusView.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean = binding.secondaryFocusView.requestFocus()
            override fun onDown(): Boolean = binding.primaryFocusView.requestFocus()
            override fun onLeft(): Boolean = false
            override fun onRight(): Boolean = binding.secondaryFocusView.requestFocus()
            override fun onCenter(): Boolean = false
            override fun onMenu(): Boolean = binding.secondaryFocusView.requestFocus()
        })
    }

}
