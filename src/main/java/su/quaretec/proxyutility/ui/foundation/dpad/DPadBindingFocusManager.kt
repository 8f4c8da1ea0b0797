/*
 * A focus manager contract that also returns the ViewBinding of the views it manages.
 */
package su.quaretec.proxyutility.ui.foundation.dpad

import androidx.viewbinding.ViewBinding

interface DPadBindingFocusManager<B : ViewBinding> : DPadFocusManager {

    fun getBinding(): ViewBinding
}
