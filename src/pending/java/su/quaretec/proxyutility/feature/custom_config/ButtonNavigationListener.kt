/*
 * D-pad navigation listener for the custom config save button. Up, down and next keep focus on the
 * save button, and right moves it to the config editor. Each of these returns the requestFocus
 * result, while previous and select always return false.
 */
package su.quaretec.proxyutility.feature.custom_config

import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener

class ButtonNavigationListener(
    private val focusManager: CustomConfigDPadFocusManager
) : DPadNavigationListener {
    override fun onNavigateUp(): Boolean {
        return focusManager.binding.saveButton.requestFocus()
    }

    override fun onNavigateDown(): Boolean {
        return focusManager.binding.saveButton.requestFocus()
    }

    override fun onNavigatePrevious(): Boolean = false

    override fun onNavigateNext(): Boolean {
        return focusManager.binding.saveButton.requestFocus()
    }

    override fun onNavigateRight(): Boolean {
        return focusManager.binding.configEditText.requestFocus()
    }

    override fun onSelect(): Boolean = false
}
