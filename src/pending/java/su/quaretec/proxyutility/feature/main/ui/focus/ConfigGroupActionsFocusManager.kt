/*
 * Runs D-pad focus for the five actions of the config group actions dialog, treating them as one
 * chain: actUpdateSub, actPing, actEdit, actPenultimate, actLast. moveNext steps forward and
 * moveUp steps back, skipping actUpdateSub, actPing and actEdit while they are hidden;
 * actPenultimate and actLast are targeted without a visibility check. moveDown and moveLeft keep
 * focus where it is. Every onBack calls the subclass's dismiss and reports the key as handled.
 * Visibility is read inside each listener at key time, so actions shown or hidden after
 * bindDPadNavigation are honoured without rebinding.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import su.quaretec.proxyutility.databinding.FragmentDialogConfigGroupActionsBinding
import su.quaretec.proxyutility.extension.isTouchMode
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.dpadContext
import su.quaretec.proxyutility.ui.foundation.dpad.setDPadNavigationListener

/**
 * Subclasses supply only dismiss; the navigation rules and the touch-mode flag are fixed here.
 */
abstract class ConfigGroupActionsFocusManager(
    val binding: FragmentDialogConfigGroupActionsBinding
) : DPadBindingFocusManager<FragmentDialogConfigGroupActionsBinding> {

    /**
     * A getter over the constructor parameter, so it always returns the same binding instance that
     * the listeners use.
     */
    override val bindingRef: FragmentDialogConfigGroupActionsBinding
        get() = binding

    /**
     * Reads the flag once and applies it to all five actions, so they never disagree about taking
     * focus in touch mode.
     */
    override fun updateFocusableInTouchMode() {
        val focusInTouchMode = isTouchMode(dpadContext)
        binding.actUpdateSub.isFocusableInTouchMode = focusInTouchMode
        binding.actPing.isFocusableInTouchMode = focusInTouchMode
        binding.actEdit.isFocusableInTouchMode = focusInTouchMode
        binding.actPenultimate.isFocusableInTouchMode = focusInTouchMode
        binding.actLast.isFocusableInTouchMode = focusInTouchMode
    }

    override fun bindDPadNavigation() {
        // The head of the chain has nothing before it, so up, down and left each re-request focus
        // on itself and return that call's result.
        binding.actUpdateSub.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = binding.actUpdateSub.requestFocus()
            override fun moveDown() = binding.actUpdateSub.requestFocus()
            override fun moveLeft() = binding.actUpdateSub.requestFocus()
            // Hidden actions are skipped, as moveUp skips them.
            override fun moveNext() = when {
                binding.actPing.isVisible -> binding.actPing.requestFocus()
                binding.actEdit.isVisible -> binding.actEdit.requestFocus()
                else -> binding.actPenultimate.requestFocus()
            }
            // Returning true marks the key as consumed once dismiss has been called.
            override fun onBack(): Boolean {
                dismiss()
                return true
            }
        })

        binding.actPing.setDPadNavigationListener(object : DPadNavigationListener {
            // If actUpdateSub is hidden, focus stays on actPing rather than moving anywhere.
            override fun moveUp(): Boolean {
                return if (binding.actUpdateSub.isVisible) {
                    binding.actUpdateSub.requestFocus()
                } else {
                    binding.actPing.requestFocus()
                }
            }

            override fun moveDown() = binding.actPing.requestFocus()
            override fun moveLeft() = binding.actPing.requestFocus()
            override fun moveNext(): Boolean {
                return if (binding.actEdit.isVisible) {
                    binding.actEdit.requestFocus()
                } else {
                    binding.actPenultimate.requestFocus()
                }
            }

            override fun onBack(): Boolean {
                dismiss()
                return true
            }
        })

        binding.actEdit.setDPadNavigationListener(object : DPadNavigationListener {
            // Walks back through actPing, then actUpdateSub; if both are hidden, focus stays on
            // actEdit.
            override fun moveUp(): Boolean {
                return if (binding.actPing.isVisible) {
                    binding.actPing.requestFocus()
                } else if (binding.actUpdateSub.isVisible) {
                    binding.actUpdateSub.requestFocus()
                } else {
                    binding.actEdit.requestFocus()
                }
            }

            override fun moveDown() = binding.actEdit.requestFocus()
            override fun moveLeft() = binding.actEdit.requestFocus()
            // Forward from actEdit is unconditional, because actPenultimate is never checked for
            // visibility.
            override fun moveNext() = binding.actPenultimate.requestFocus()
            override fun onBack(): Boolean {
                dismiss()
                return true
            }
        })

        binding.actPenultimate.setDPadNavigationListener(object : DPadNavigationListener {
            // Has the longest fallback. For example, with actEdit and actPing hidden and
            // actUpdateSub shown, up goes to actUpdateSub; with all three hidden, focus stays.
            override fun moveUp(): Boolean {
                return if (binding.actEdit.isVisible) {
                    binding.actEdit.requestFocus()
                } else if (binding.actPing.isVisible) {
                    binding.actPing.requestFocus()
                } else if (binding.actUpdateSub.isVisible) {
                    binding.actUpdateSub.requestFocus()
                } else {
                    binding.actPenultimate.requestFocus()
                }
            }

            override fun moveDown() = binding.actPenultimate.requestFocus()
            override fun moveLeft() = binding.actPenultimate.requestFocus()
            override fun moveNext() = binding.actLast.requestFocus()
            override fun onBack(): Boolean {
                dismiss()
                return true
            }
        })

        // The tail of the chain: next, down and left stay on actLast, and up goes straight to
        // actPenultimate.
        binding.actLast.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = binding.actPenultimate.requestFocus()
            override fun moveDown() = binding.actLast.requestFocus()
            override fun moveLeft() = binding.actLast.requestFocus()
            override fun moveNext() = binding.actLast.requestFocus()
            override fun onBack(): Boolean {
                dismiss()
                return true
            }
        })
    }

    /**
     * Called from every onBack in the chain before true is returned.
     */
    abstract fun dismiss()
}
