package su.quaretec.proxyutility.feature.settings.focus

import su.quaretec.proxyutility.databinding.FragmentAboutSettingsBinding
import su.quaretec.proxyutility.extension.isNightMode
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Focus graph for a three-item vertical list. Subclasses decide where focus goes when Up leaves
 * the first item.
 */
abstract class AboutSettingsDPadFocusManager(
    override val binding: FragmentAboutSettingsBinding
) : DPadBindingFocusManager<FragmentAboutSettingsBinding> {
    abstract fun handleTopExit(): Boolean

    override fun onFocusEnter() {
        // Touch-mode focusability of all three items follows isNightMode of the root context, and
        // is reapplied on each focus entry.
        val isInTouch = rootContext.isNightMode()
        binding.firstItem.focusableInTouchMode = isInTouch
        binding.secondItem.focusableInTouchMode = isInTouch
        binding.thirdItem.focusableInTouchMode = isInTouch
    }

    @Suppress("CyclomaticComplexMethod")
    override fun bindDPadNavigation() {
        binding.firstItem.setNavigationListener(
            object : DPadNavigationListener {
                // Left and Right re-request focus on the item itself, so horizontal presses stay
                // on this item.
                override fun moveLeft() = binding.firstItem.requestFocus()

                override fun moveUp() = handleTopExit()

                override fun onEnter() = false

                override fun moveDown() = binding.secondItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.firstItem.requestFocus()
            }
        )
        binding.secondItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.secondItem.requestFocus()

                override fun moveUp() = binding.firstItem.requestFocus()

                override fun onEnter() = false

                override fun moveDown() = binding.thirdItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.secondItem.requestFocus()
            }
        )
        binding.thirdItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.thirdItem.requestFocus()

                override fun moveUp() = binding.secondItem.requestFocus()

                override fun onEnter() = false

                // The third item is the bottom of this list. Down stays on it, and there is no
                // bottom exit.
                override fun moveDown() = binding.thirdItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.thirdItem.requestFocus()
            }
        )
    }
}
