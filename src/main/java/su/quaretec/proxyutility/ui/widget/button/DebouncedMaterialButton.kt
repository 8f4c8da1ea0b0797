/*
 * A MaterialButton that ignores clicks landing too soon after the last accepted one. The window is
 * read once in init from the debounceTimeout attribute, defaulting to 2000 ms, and can be changed
 * later through the public field.
 */
package su.quaretec.proxyutility.ui.widget.button

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import su.quaretec.proxyutility.R

class DebouncedMaterialButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {
    companion object {
        private const val DEBOUNCE_TIMEOUT_DEFAULT_VALUE = 2000 // ms
    }

    var debounceTimeout: Int = DEBOUNCE_TIMEOUT_DEFAULT_VALUE

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.DebouncedButton, 0, 0)

        debounceTimeout =
            typedArray.getInteger(
                R.styleable.DebouncedButton_debounceTimeout,
                DEBOUNCE_TIMEOUT_DEFAULT_VALUE
            )

        typedArray.recycle()
    }

    private var lastClickTime: Long = 0L

    // Clicks arriving sooner than debounceTimeout ms after the last accepted one are ignored
    override fun performClick(): Boolean {
        val clickTime = System.currentTimeMillis()
        // With a 2000 ms window, clicks at 10000 and 11500 ms give one accept and one reject. A
        // rejected click does not move lastClickTime, so a click at 12000 ms is accepted.
        return if (clickTime - lastClickTime < debounceTimeout)
            false
        else {
            lastClickTime = clickTime
            super.performClick()
        }
    }
}
