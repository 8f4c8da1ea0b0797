/*
 * Drives D-pad focus for the subscription edit dialog, whose rows run top to bottom as
 * dialogStateClose, clHideServerSettings, clEncryptedSubscription, clAllowInsecure, clTitle, clUrl
 * and btnSave. onFocusEnter sets whether those rows can take focus in touch mode from a single TV
 * check. onFocusExit attaches a navigation listener to each row so that Up and Down walk that
 * chain. clUrl is skipped while hidden and btnSave while disabled, and both are checked at the
 * moment a key arrives. Back on any row goes to the abstract onDismissRequested, which a subclass
 * provides.
 */
package su.quaretec.proxyutility.feature.subscription_edit

import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionEditBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Subclasses only have to supply onDismissRequested, which the back key reaches from each of the
 * seven rows.
 */
internal abstract class SubscriptionEditFocusManager(
    val binding: FragmentDialogSubscriptionEditBinding,
) : DPadBindingFocusManager<FragmentDialogSubscriptionEditBinding> {
    /**
     * Hands the same dialog binding to the DPadBindingFocusManager interface, typed as a plain
     * ViewBinding.
     */
    override fun getBinding(): ViewBinding = binding

    /**
     * Rows can take focus in touch mode only on a TV. Elsewhere a touch does not focus
     * them.
     */
    override fun onFocusEnter() {
        // Read once and applied to all seven rows, so the rows never differ in whether they take
        // focus in touch mode.
        val isTv = rootContext.isTv()

        binding.dialogStateClose.isFocusableInTouchMode = isTv
        binding.clHideServerSettings.isFocusableInTouchMode = isTv
        binding.clEncryptedSubscription.isFocusableInTouchMode = isTv
        binding.clAllowInsecure.isFocusableInTouchMode = isTv
        binding.clTitle.isFocusableInTouchMode = isTv
        binding.clUrl.isFocusableInTouchMode = isTv
        binding.btnSave.isFocusableInTouchMode = isTv
    }

    /**
     * Installs one listener per row, forming one vertical chain from dialogStateClose down to
     * btnSave. Only clTitle, clUrl and btnSave choose their neighbour at run time, and every other
     * link is fixed.
     */
    override fun onFocusExit() {
        // Each listener's onRight and onFocusFallback put focus back on its own row.
        binding.dialogStateClose.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.dialogStateClose.requestFocus()

                // dialogStateClose is the top row, so Up has nowhere to go and keeps focus here.
                override fun onUp() = binding.dialogStateClose.requestFocus()

                override fun onDown() = binding.clHideServerSettings.requestFocus()

                // Left is never taken by any row; each listener returns false for it.
                override fun onLeft() = false

                override fun onFocusFallback() = binding.dialogStateClose.requestFocus()

                // Each row's onBack does the same thing: it hands dismissal to the subclass and
                // returns true.
                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.clHideServerSettings.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.clHideServerSettings.requestFocus()

                override fun onUp() = binding.dialogStateClose.requestFocus()

                override fun onDown() = binding.clEncryptedSubscription.requestFocus()

                override fun onLeft() = false

                override fun onFocusFallback() = binding.clHideServerSettings.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.clEncryptedSubscription.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.clEncryptedSubscription.requestFocus()

                override fun onUp() = binding.clHideServerSettings.requestFocus()

                override fun onDown() = binding.clAllowInsecure.requestFocus()

                override fun onLeft() = false

                override fun onFocusFallback() = binding.clEncryptedSubscription.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.clAllowInsecure.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.clAllowInsecure.requestFocus()

                override fun onUp() = binding.clEncryptedSubscription.requestFocus()

                override fun onDown() = binding.clTitle.requestFocus()

                override fun onLeft() = false

                override fun onFocusFallback() = binding.clAllowInsecure.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.clTitle.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.clTitle.requestFocus()

                override fun onUp() = binding.clAllowInsecure.requestFocus()

                // Tried in order at key time. If clUrl is hidden and btnSave is enabled, Down
                // jumps straight to btnSave. If clUrl is hidden and btnSave is disabled, focus
                // stays on clTitle.
                override fun onDown() =
                    when {
                        binding.clUrl.isVisible -> {
                            binding.clUrl.requestFocus()
                        }

                        binding.btnSave.isEnabled -> {
                            binding.btnSave.requestFocus()
                        }

                        else -> {
                            binding.clTitle.requestFocus()
                        }
                    }

                override fun onLeft() = false

                override fun onFocusFallback() = binding.clTitle.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.clUrl.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.clUrl.requestFocus()

                override fun onUp() = binding.clTitle.requestFocus()

                // btnSave is reached only while it is enabled; otherwise Down leaves focus on
                // clUrl.
                override fun onDown() =
                    if (binding.btnSave.isEnabled) {
                        binding.btnSave.requestFocus()
                    } else {
                        binding.clUrl.requestFocus()
                    }

                override fun onLeft() = false

                override fun onFocusFallback() = binding.clUrl.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )

        binding.btnSave.setNavigationListener(
            object : DPadNavigationListener {
                override fun onRight() = binding.btnSave.requestFocus()

                // Mirrors clTitle's Down: while clUrl is hidden, Up skips it and lands on clTitle.
                override fun onUp() =
                    if (binding.clUrl.isVisible) {
                        binding.clUrl.requestFocus()
                    } else {
                        binding.clTitle.requestFocus()
                    }

                // btnSave is the last row, so Down keeps focus on it.
                override fun onDown() = binding.btnSave.requestFocus()

                override fun onLeft() = false

                override fun onFocusFallback() = binding.btnSave.requestFocus()

                override fun onBack(): Boolean {
                    onDismissRequested()
                    return true
                }
            }
        )
    }

    abstract fun onDismissRequested()
}
