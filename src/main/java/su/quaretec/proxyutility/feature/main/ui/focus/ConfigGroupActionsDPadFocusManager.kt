/*
 * Wires D-pad navigation for a dialog with five vertically stacked actions. onFocusEnter makes
 * every action focusable in touch mode only on a TV. onFocusExit puts one navigation listener on
 * each action. Up and down move through the column, and several of these moves skip hidden
 * actions. Right and fallback keep focus on the same action, and left is never consumed. Back is
 * handed to the abstract onBack, which subclasses supply, and is then reported as handled.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.FragmentDialogConfigGroupActionsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * The typed binding property is the one the listeners read, while getBinding returns the same
 * object as a plain ViewBinding.
 */
abstract class ConfigGroupActionsDPadFocusManager(
    val binding: FragmentDialogConfigGroupActionsBinding,
) : DPadBindingFocusManager<FragmentDialogConfigGroupActionsBinding> {

    override fun getBinding(): ViewBinding = binding

    override fun onFocusEnter() {
        // The actions are focusable in touch mode only on a TV, and this is set
        // again on every focus entry.
        val focusableInTouchMode = rootContext.isTv()

        with(binding) {
            firstAction.isFocusableInTouchMode = focusableInTouchMode
            secondAction.isFocusableInTouchMode = focusableInTouchMode
            thirdAction.isFocusableInTouchMode = focusableInTouchMode
            fourthAction.isFocusableInTouchMode = focusableInTouchMode
            fifthAction.isFocusableInTouchMode = focusableInTouchMode
        }
    }

    // Moving up skips actions that are currently hidden.
    override fun onFocusExit() {
        binding.firstAction.setNavigationListener(object : DPadNavigationListener {
            // The first action is the top of the column, so right and up request focus on itself
            // and keep focus in place.
            override fun onRight(): Boolean {
                return binding.firstAction.requestFocus()
            }

            override fun onUp(): Boolean {
                return binding.firstAction.requestFocus()
            }

            // Back always reports the key as consumed after handing it to the subclass, and the
            // other four listeners do the same.
            override fun onBack(): Boolean {
                this@ConfigGroupActionsDPadFocusManager.onBack()
                return true
            }

            // Hidden actions are skipped, as moving up skips them.
            override fun onDown(): Boolean {
                // Example: with the second action hidden and the third shown, down from the first
                // lands on the third.
                if (binding.secondAction.isVisible) {
                    return binding.secondAction.requestFocus()
                }
                if (binding.thirdAction.isVisible) {
                    return binding.thirdAction.requestFocus()
                }
                // The fourth action is requested without a visibility check, so it ends every
                // downward search from here.
                return binding.fourthAction.requestFocus()
            }

            // Returning false leaves the left key unconsumed, and every listener does this.
            override fun onLeft(): Boolean {
                return false
            }

            // Fallback requests focus on the action that owns the listener, and this holds for
            // each of the five listeners.
            override fun onFocusFallback(): Boolean {
                return binding.firstAction.requestFocus()
            }
        })
        binding.secondAction.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
                return binding.secondAction.requestFocus()
            }

            override fun onUp(): Boolean {
                // If the first action is hidden, up keeps focus on the second action itself.
                if (binding.firstAction.isVisible) {
                    return binding.firstAction.requestFocus()
                }
                return binding.secondAction.requestFocus()
            }

            override fun onBack(): Boolean {
                this@ConfigGroupActionsDPadFocusManager.onBack()
                return true
            }

            override fun onDown(): Boolean {
                if (binding.thirdAction.isVisible) {
                    return binding.thirdAction.requestFocus()
                }
                return binding.fourthAction.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.secondAction.requestFocus()
            }
        })
        binding.thirdAction.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
                return binding.thirdAction.requestFocus()
            }

            override fun onUp(): Boolean {
                // Up searches upward for the nearest visible action. With the second hidden and
                // the first shown, focus goes to the first, and with both hidden it stays on the
                // third.
                if (binding.secondAction.isVisible) {
                    return binding.secondAction.requestFocus()
                }
                if (binding.firstAction.isVisible) {
                    return binding.firstAction.requestFocus()
                }
                return binding.thirdAction.requestFocus()
            }

            override fun onBack(): Boolean {
                this@ConfigGroupActionsDPadFocusManager.onBack()
                return true
            }

            override fun onDown(): Boolean {
                // Down from the third goes straight to the fourth, with no visibility check.
                return binding.fourthAction.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.thirdAction.requestFocus()
            }
        })
        binding.fourthAction.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
                return binding.fourthAction.requestFocus()
            }

            override fun onUp(): Boolean {
                // All three actions above are checked, nearest first, before focus stays on the
                // fourth.
                if (binding.thirdAction.isVisible) {
                    return binding.thirdAction.requestFocus()
                }
                if (binding.secondAction.isVisible) {
                    return binding.secondAction.requestFocus()
                }
                if (binding.firstAction.isVisible) {
                    return binding.firstAction.requestFocus()
                }
                return binding.fourthAction.requestFocus()
            }

            override fun onBack(): Boolean {
                this@ConfigGroupActionsDPadFocusManager.onBack()
                return true
            }

            override fun onDown(): Boolean {
                // Down from the fourth always targets the fifth action, whether or not it is
                // visible.
                return binding.fifthAction.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.fourthAction.requestFocus()
            }
        })
        binding.fifthAction.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
                return binding.fifthAction.requestFocus()
            }

            override fun onUp(): Boolean {
                // The fifth action goes up only to the fourth, with no visibility check.
                return binding.fourthAction.requestFocus()
            }

            override fun onBack(): Boolean {
                this@ConfigGroupActionsDPadFocusManager.onBack()
                return true
            }

            override fun onDown(): Boolean {
                // The fifth action is the bottom of the column, so down keeps focus on itself.
                return binding.fifthAction.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.fifthAction.requestFocus()
            }
        })
    }

    /**
     * Called from every listener's onBack before the key is reported as handled, so the subclass
     * decides what back does.
     */
    abstract fun onBack()
}
