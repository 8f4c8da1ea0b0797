package su.quaretec.proxyutility.util.textFilter

import android.text.InputFilter
import android.text.Spanned

import java.util.concurrent.CancellationException

class InputFilterMinMax(val min: Int, val max: Int) : InputFilter {
    override fun filter(
        src: CharSequence,
        start: Int,
        end: Int,
        dst: Spanned,
        dstart: Int,
        dend: Int,
    ): CharSequence? = try {
        // Removes the replaced range first. For example, "15" with dstart 1, dend 2 and src "7"
        // gives "17".
        val newVal = dst.toString().take(dstart) + dst.toString().substring(dend, dst.toString().length)

        val input = newVal.take(dstart) + src + newVal.drop(dstart)

        // A lone minus is allowed so a negative value can be started.
        if ("-" == input) {
            if (end == 0) "" else input
        } else {
            // Attempt to parse the input into a number
            val number = input.toIntOrNull()
            // Bounds work in either order. null keeps the edit; "" rejects it.
            if (number != null && (if (max > min) number in (min..max) else number in (max..min))) {
                null
            } else {
                ""
            }
        }
    } catch (error: Throwable) {
        if (error is InterruptedException || error is CancellationException) {
            throw error
        }
        ""
    }
}
