/*
 * Wires D-pad navigation for a vertical column of three items, clAbout above clFaq above
 * clUrlSchemes. onFocusEnter sets how the items take focus in touch mode. onFocusExit installs a
 * listener on each item that moves focus to the item above or below. An up press on the top item
 * goes to the subclass through handleTopExit. This class installs the listeners only in
 * onFocusExit, so up and down presses follow these links once that method has run.
 */
package su.quaretec.proxyutility.feature.settings.focus

import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.FragmentAboutSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

abstract class AboutSettingsDPadFocusManager(
    val binding: FragmentAboutSettingsBinding
) : DPadBindingFocusManager<FragmentAboutSettingsBinding> {
    override fun getBinding(): ViewBinding = binding

    /**
     * Called for an up press on clAbout, the top item; its Boolean is returned as that press's
     * result.
     */
    abstract fun handleTopExit(): Boolean

    override fun onFocusEnter() {
        // Touch-mode focusability of all three items follows isTv of the root context, and
        // is reapplied on each focus entry.
        val isTv = rootContext.isTv()
        binding.clAbout.isFocusableInTouchMode = isTv
        binding.clFaq.isFocusableInTouchMode = isTv
        binding.clUrlSchemes.isFocusableInTouchMode = isTv
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onFocusExit() {
        binding.clAbout.setNavigationListener(
            object : DPadNavigationListener {
                // Left and right on every item re-request focus on that same item, so horizontal
                // presses keep focus where it is and only up and down move through the column.
                override fun onLeft() = binding.clAbout.requestFocus()

                override fun onUp() = handleTopExit()

                override fun onFocusFallback() = false

                override fun onDown() = binding.clFaq.requestFocus()

                override fun onBack() = false

                override fun onRight() = binding.clAbout.requestFocus()
            }
        )
        binding.clFaq.setNavigationListener(
            object : DPadNavigationListener {
                override fun onLeft() = binding.clFaq.requestFocus()

                override fun onUp() = binding.clAbout.requestFocus()

                override fun onFocusFallback() = false

                override fun onDown() = binding.clUrlSchemes.requestFocus()

                override fun onBack() = false

                override fun onRight() = binding.clFaq.requestFocus()
            }
        )
        binding.clUrlSchemes.setNavigationListener(
            object : DPadNavigationListener {
                override fun onLeft() = binding.clUrlSchemes.requestFocus()

                override fun onUp() = binding.clFaq.requestFocus()

                override fun onFocusFallback() = false

                // Down on the bottom item re-requests its own focus, so the column has no bottom
                // exit, unlike the top one.
                override fun onDown() = binding.clUrlSchemes.requestFocus()

                override fun onBack() = false

                override fun onRight() = binding.clUrlSchemes.requestFocus()
            }
        )
    }
}
