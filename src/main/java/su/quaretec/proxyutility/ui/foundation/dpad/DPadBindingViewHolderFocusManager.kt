/*
 * A marker interface that adds no members to DPadBindingFocusManager and keeps the same binding
 * type parameter.
 */
package su.quaretec.proxyutility.ui.foundation.dpad

import androidx.viewbinding.ViewBinding

interface DPadBindingViewHolderFocusManager<B : ViewBinding> : DPadBindingFocusManager<B>
