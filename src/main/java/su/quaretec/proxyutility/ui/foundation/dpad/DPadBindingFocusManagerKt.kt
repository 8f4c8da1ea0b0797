/*
 * An extension property that reads the Context of the binding's root view, calling getBinding on
 * each access.
 */
@file:JvmName("DPadBindingFocusManagerKt")

package su.quaretec.proxyutility.ui.foundation.dpad

import android.content.Context

inline val DPadBindingFocusManager<*>.rootContext: Context
    get() {
        val binding = getBinding()
        return binding.root.context
    }
