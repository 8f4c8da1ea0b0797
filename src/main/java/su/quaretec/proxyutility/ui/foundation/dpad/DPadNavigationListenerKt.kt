/*
 * Routes D-pad and Back key presses on a View to a DPadNavigationListener. It acts only on
 * ACTION_DOWN, so each press fires once. When a direction handler returns false, the press goes to
 * onFocusFallback. Back and all other keys skip that fallback, and other keys are left unhandled.
 */
@file:JvmName("DPadNavigationListenerKt")

package su.quaretec.proxyutility.ui.foundation.dpad

import android.view.KeyEvent
import android.view.View

fun View.setNavigationListener(listener: DPadNavigationListener) {
    setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        val handled = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> listener.onUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> listener.onDown()
            KeyEvent.KEYCODE_DPAD_LEFT -> listener.onLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> listener.onRight()
            KeyEvent.KEYCODE_BACK -> return@setOnKeyListener listener.onBack()
            else -> return@setOnKeyListener false
        }
        handled || listener.onFocusFallback()
    }
}
