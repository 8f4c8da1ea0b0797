/*
 * Wires D-pad navigation for a vertical column of eight items: four fixed items, three extra items
 * inside extraItemsGroup, then lastItem. onFocusEnter sets how the items take focus in touch mode.
 * bindDPadNavigation installs a listener on each item that links it to its neighbours. Up from
 * firstItem goes to the subclass through handleTopExit, and down from lastItem goes through
 * handleBottomExit. The two hops into the extras are down from fourthItem and up from lastItem.
 * Both read extraItemsGroup's visibility at press time, so hiding or showing the group changes the
 * route without rebinding.
 */
package su.quaretec.proxyutility.feature.settings.focus

import android.view.View
import su.quaretec.proxyutility.databinding.FragmentAdvancedSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

abstract class AdvancedSettingsDPadFocusManager(
    override val binding: FragmentAdvancedSettingsBinding
) : DPadBindingFocusManager<FragmentAdvancedSettingsBinding> {
    /**
     * Runs on an up press on firstItem; its Boolean is returned as that press's result.
     */
    abstract fun handleTopExit(): Boolean

    /**
     * Runs on a down press on lastItem, the bottom counterpart of handleTopExit.
     */
    abstract fun handleBottomExit(): Boolean

    /**
     * Every navigable item, extras included, gets the same touch-mode focusability from
     * isTv of the root context.
     */
    override fun onFocusEnter() {
        // One isTv read is shared by all eight items, so they cannot disagree within a single
        // call.
        val isInTouch = rootContext.isTv()
        binding.firstItem.focusableInTouchMode = isInTouch
        binding.secondItem.focusableInTouchMode = isInTouch
        binding.thirdItem.focusableInTouchMode = isInTouch

        binding.fourthItem.focusableInTouchMode = isInTouch
        binding.firstExtraItem.focusableInTouchMode = isInTouch
        binding.secondExtraItem.focusableInTouchMode = isInTouch
        binding.thirdExtraItem.focusableInTouchMode = isInTouch
        binding.lastItem.focusableInTouchMode = isInTouch
    }

    @Suppress("CyclomaticComplexMethod")
    override fun bindDPadNavigation() {
        binding.firstItem.setNavigationListener(
            object : DPadNavigationListener {
                // Left and right on every item re-request focus on that same item, so only up and
                // down move through the column.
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

                override fun moveDown() = binding.fourthItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.thirdItem.requestFocus()
            }
        )
        binding.fourthItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.fourthItem.requestFocus()

                override fun moveUp() = binding.thirdItem.requestFocus()

                override fun onEnter() = false

                // With extraItemsGroup VISIBLE, down goes to firstExtraItem. When the group is
                // INVISIBLE or GONE, all three extras are skipped and focus jumps to lastItem.
                override fun moveDown() = when {
                    binding.extraItemsGroup.visibility == View.VISIBLE -> binding.firstExtraItem.requestFocus()
                    else -> binding.lastItem.requestFocus()
                }

                override fun onBack() = false

                override fun moveRight() = binding.fourthItem.requestFocus()
            }
        )
        binding.firstExtraItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.firstExtraItem.requestFocus()

                // The extras link to fourthItem above and lastItem below with no visibility check.
                // Only the entries into the extras, from fourthItem and lastItem, test
                // extraItemsGroup.
                override fun moveUp() = binding.fourthItem.requestFocus()

                override fun onEnter() = false

                override fun moveDown() = binding.secondExtraItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.firstExtraItem.requestFocus()
            }
        )
        binding.secondExtraItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.secondExtraItem.requestFocus()

                override fun moveUp() = binding.firstExtraItem.requestFocus()

                override fun onEnter() = false

                override fun moveDown() = binding.thirdExtraItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.secondExtraItem.requestFocus()
            }
        )
        binding.thirdExtraItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.thirdExtraItem.requestFocus()

                override fun moveUp() = binding.secondExtraItem.requestFocus()

                override fun onEnter() = false

                override fun moveDown() = binding.lastItem.requestFocus()

                override fun onBack() = false

                override fun moveRight() = binding.thirdExtraItem.requestFocus()
            }
        )
        binding.lastItem.setNavigationListener(
            object : DPadNavigationListener {
                override fun moveLeft() = binding.lastItem.requestFocus()

                // This mirrors fourthItem's down: VISIBLE sends up to thirdExtraItem, otherwise
                // focus goes straight back to fourthItem. For example, with the group GONE the
                // column reads first, second, third, fourth, last in both directions.
                override fun moveUp() = when {
                    binding.extraItemsGroup.visibility == View.VISIBLE -> binding.thirdExtraItem.requestFocus()
                    else -> binding.fourthItem.requestFocus()
                }

                override fun onEnter() = false

                // Down from lastItem leaves the column through the subclass instead of staying on
                // the item.
                override fun moveDown() = handleBottomExit()

                override fun onBack() = false

                override fun moveRight() = binding.lastItem.requestFocus()
            }
        )
    }
}
