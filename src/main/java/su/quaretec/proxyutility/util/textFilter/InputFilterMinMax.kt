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
            // Bounds work in either order. null keeps the edit; "" rejects it. A number below a
            // positive lower bound is kept while more digits can still bring it into range.
            val (low, high) = if (max > min) min to max else max to min
            if (number != null && (number in (low..high) || number in 0 until low && number <= high / 10)) {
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
