/*
 * D-pad navigation listener for the config editor, paired with ButtonNavigationListener through
 * the shared focus manager. Up, next and right keep focus on the editor, down moves it to the save
 * button, and previous returns false.
 */
package su.quaretec.proxyutility.feature.custom_config

import android.content.Context
import android.view.inputmethod.InputMethodManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext

class EditNavigationListener(
    private val focusManager: CustomConfigDPadFocusManager
) : DPadNavigationListener {

    override fun onNavigateUp(): Boolean {
        return focusManager.binding.configEditText.requestFocus()
    }

    override fun onNavigateDown(): Boolean {
        return focusManager.binding.saveButton.requestFocus()
    }

    override fun onNavigatePrevious(): Boolean {
        return false
    }

    override fun onNavigateNext(): Boolean {
        return focusManager.binding.configEditText.requestFocus()
    }

    override fun onNavigateRight(): Boolean {
        return focusManager.binding.configEditText.requestFocus()
    }

    // Selecting the editor opens the soft keyboard for it
    override fun onSelect(): Boolean {
        val inputManager =
            focusManager.rootContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 requests no special show behaviour. The call's own result is ignored, so select
        // reports true whether or not the keyboard appeared.
        inputManager.showSoftInput(focusManager.binding.configEditText, 0)
        return true
    }
}
