/*
 * Sets up D-pad focus for the custom config screen. bindDPadNavigation attaches
 * ButtonNavigationListener to the save button and EditNavigationListener to the config editor.
 * Each listener holds this manager so it can reach the shared binding and root context.
 * onFocusEnter makes the save and back buttons focusable in touch mode only when the context
 * reports a TV.
 */
package su.quaretec.proxyutility.feature.custom_config

import su.quaretec.proxyutility.databinding.ActivityServerCustomConfigBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

class CustomConfigDPadFocusManager(
    override val binding: ActivityServerCustomConfigBinding
) : DPadBindingFocusManager<ActivityServerCustomConfigBinding> {
    /**
     * Runs each time D-pad focus enters, so both buttons follow the current TV check for
     * touch-mode focusability.
     */
    override fun onFocusEnter() {
        val isTv = rootContext.isTv()
        binding.saveButton.isFocusableInTouchMode = isTv
        binding.backButton.isFocusableInTouchMode = isTv
    }

    /**
     * Only the save button and the editor get listeners here; the back button is given none.
     */
    override fun bindDPadNavigation() {
        binding.saveButton.setNavigationListener(ButtonNavigationListener(this))
        binding.configEditText.setNavigationListener(EditNavigationListener(this))
    }
}
