/*
 * Wires D-pad focus for five setting rows held in one screen binding, and leaves what happens past
 * the first and last row to a subclass through two abstract checks. onFocusEnter sets whether the
 * rows may take focus in touch mode, and bindDPadNavigation installs one navigation listener per
 * row. The binding given to the constructor is the only state the methods share, and no call order
 * between them is enforced here.
 */
package su.quaretec.proxyutility.feature.settings.focus

import su.quaretec.proxyutility.databinding.FragmentOtherSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Subclasses supply only the two boundary checks. The wiring is fixed at exactly five rows, so
 * adding a row means adding a listener and linking it into its neighbours' onRight and onDown.
 */
abstract class OtherSettingsDPadFocusManager(
    override val binding: FragmentOtherSettingsBinding
) : DPadBindingFocusManager<FragmentOtherSettingsBinding> {

    /**
     * Called only from the first row's onDown, and its value is returned unchanged as that
     * listener's result.
     */
    abstract fun canFocusAbove(): Boolean

    /**
     * Called only from the fifth row's onRight, and its value is returned unchanged as that
     * listener's result.
     */
    abstract fun canFocusBelow(): Boolean

    override fun onFocusEnter() {
        // All rows share one focusable-in-touch-mode state taken from the root context
        when (rootContext.isTv()) {
            // Both branches assign all five rows, so each call overwrites whatever an earlier call
            // set, for example after a switch between TV and non-TV.
            true -> {
                binding.firstSetting.isFocusableInTouchMode = true
                binding.secondSetting.isFocusableInTouchMode = true
                binding.thirdSetting.isFocusableInTouchMode = true
                binding.fourthSetting.isFocusableInTouchMode = true
                binding.fifthSetting.isFocusableInTouchMode = true
            }

            false -> {
                binding.firstSetting.isFocusableInTouchMode = false
                binding.secondSetting.isFocusableInTouchMode = false
                binding.thirdSetting.isFocusableInTouchMode = false
                binding.fourthSetting.isFocusableInTouchMode = false
                binding.fifthSetting.isFocusableInTouchMode = false
            }
        }
    }

    // Chains the rows in order; the ends hand focus over to canFocusAbove()/canFocusBelow()
    override fun bindDPadNavigation() {
        // Each listener maps Right to the next row and Down to the previous row, Up requests focus
        // on the row itself, and Left and Center return false. The Boolean from View.requestFocus
        // is passed straight through, and it is true only if the view took focus.
        binding.firstSetting.setNavigationListener(
            object : DPadNavigationListener {
                override fun onUp(): Boolean = binding.firstSetting.requestFocus()
                // The first row has no previous row, so canFocusAbove() decides the result here.
                override fun onDown(): Boolean = canFocusAbove()
                override fun onLeft(): Boolean = false
                override fun onRight(): Boolean = binding.secondSetting.requestFocus()
                override fun onCenter(): Boolean = false
                // onFocus in every listener requests focus on its own row, so triggering it moves
                // focus to exactly that row.
                override fun onFocus(): Boolean = binding.firstSetting.requestFocus()
            }
        )

        binding.secondSetting.setNavigationListener(
            object : DPadNavigationListener {
                override fun onUp(): Boolean = binding.secondSetting.requestFocus()
                override fun onDown(): Boolean = binding.firstSetting.requestFocus()
                override fun onLeft(): Boolean = false
                override fun onRight(): Boolean = binding.thirdSetting.requestFocus()
                override fun onCenter(): Boolean = false
                override fun onFocus(): Boolean = binding.secondSetting.requestFocus()
            }
        )

        binding.thirdSetting.setNavigationListener(
            object : DPadNavigationListener {
                override fun onUp(): Boolean = binding.thirdSetting.requestFocus()
                override fun onDown(): Boolean = binding.secondSetting.requestFocus()
                override fun onLeft(): Boolean = false
                override fun onRight(): Boolean = binding.fourthSetting.requestFocus()
                override fun onCenter(): Boolean = false
                override fun onFocus(): Boolean = binding.thirdSetting.requestFocus()
            }
        )

        binding.fourthSetting.setNavigationListener(
            object : DPadNavigationListener {
                override fun onUp(): Boolean = binding.fourthSetting.requestFocus()
                override fun onDown(): Boolean = binding.thirdSetting.requestFocus()
                override fun onLeft(): Boolean = false
                override fun onRight(): Boolean = binding.fifthSetting.requestFocus()
                override fun onCenter(): Boolean = false
                override fun onFocus(): Boolean = binding.fourthSetting.requestFocus()
            }
        )

        binding.fifthSetting.setNavigationListener(
            object : DPadNavigationListener {
                override fun onUp(): Boolean = binding.fifthSetting.requestFocus()
                override fun onDown(): Boolean = binding.fourthSetting.requestFocus()
                override fun onLeft(): Boolean = false
                // The last row has no next row. From the fourth row, Right goes to the fifth, and
                // pressing Right again reaches canFocusBelow().
                override fun onRight(): Boolean = canFocusBelow()
                override fun onCenter(): Boolean = false
                override fun onFocus(): Boolean = binding.fifthSetting.requestFocus()
            }
        )
    }

}
