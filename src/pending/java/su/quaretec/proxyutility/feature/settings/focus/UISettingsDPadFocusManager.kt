/*
 * Links the three switches of the UI settings binding into a fixed D-pad chain and makes them
 * focusable in touch mode on a TV. Each switch's listener keeps focus on itself for onFocus and
 * onPrimary and moves one step for onNext and onPrevious. Moving forward past the last switch
 * returns the subclass's isCompactLayout.
 */
package su.quaretec.proxyutility.feature.settings.focus

import su.quaretec.proxyutility.databinding.FragmentUiSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

abstract class UISettingsDPadFocusManager(binding: FragmentUiSettingsBinding) :
    DPadBindingFocusManager<FragmentUiSettingsBinding> {

    final override val viewBinding = binding

    /**
     * The rows are focusable in touch mode only on a TV.
     */
    final override fun onFocusEnter() {
        // Checked once so all three switches share one value.
        val isTv = rootContext.isTv()
        with(viewBinding) {
            numericHostSwitch.isFocusableInTouchMode = isTv
            canonicalAddressSwitch.isFocusableInTouchMode = isTv
            brandLogoSwitch.isFocusableInTouchMode = isTv
        }
    }

    final override fun bindDPadNavigation() {
        with(viewBinding) {
            with(numericHostSwitch) {
                // No onPrevious is overridden for the first switch, so the interface's own
                // onPrevious applies here.
                setNavigationListener(object : DPadNavigationListener {
                    override fun onFocus() = requestFocus()
                    override fun onPrimary() = requestFocus()
                    override fun onNext() = canonicalAddressSwitch.requestFocus()
                })
            }

            with(canonicalAddressSwitch) {
                setNavigationListener(object : DPadNavigationListener {
                    override fun onFocus() = requestFocus()
                    override fun onPrimary() = requestFocus()
                    override fun onNext() = brandLogoSwitch.requestFocus()
                    override fun onPrevious() = numericHostSwitch.requestFocus()
                })
            }

            with(brandLogoSwitch) {
                setNavigationListener(object : DPadNavigationListener {
                    override fun onFocus() = requestFocus()
                    override fun onPrimary() = requestFocus()
                    // Moving forward from the last switch leaves the chain: no switch is asked for
                    // focus, and the Boolean comes from isCompactLayout.
                    override fun onNext() = isCompactLayout()
                    override fun onPrevious() = canonicalAddressSwitch.requestFocus()
                })
            }
        }
    }

    /**
     * Decides what happens after brandLogoSwitch, the last switch in the chain.
     */
    abstract fun isCompactLayout(): Boolean
}
