package su.quaretec.proxyutility.ui.widget.button

import androidx.appcompat.widget.AppCompatButton

class DebouncedButton protected constructor() : AppCompatButton(null, null) {
    /**
     * Starts at 0, so the first click passes whenever the current time exceeds debounceTimeout.
     */
    private var lastClickTime: Long = 0
    /**
     * The default of 0 lets every click through until a timeout is set.
     */
    var debounceTimeout: Int = 0

    // Clicks arriving sooner than debounceTimeout ms after the last accepted one are ignored
    override fun performClick(): Boolean {
        val clickTime = System.currentTimeMillis()
        return if (clickTime - lastClickTime < debounceTimeout)
            false
        else {
            lastClickTime = clickTime
            super.performClick()
        }
    }
}
