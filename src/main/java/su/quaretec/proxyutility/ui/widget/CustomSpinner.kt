package su.quaretec.proxyutility.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner with two selection listeners: its dropdown adapter's and the screen's. A position the
 * items do not have (a stored value out of range) is not selected; the screen's listener gets -1 for
 * it once, so the screen can highlight the row.
 */
class CustomSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSpinner(context, attrs) {
    private var adapterListener: OnItemSelectedListener? = null
    private var screenListener: OnItemSelectedListener? = null
    private var invalidSelection = false

    init {
        super.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                adapterListener?.onItemSelected(parent, view, position, id)
                screenListener?.onItemSelected(parent, view, if (invalidSelection) -1 else position, id)
                invalidSelection = false
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                adapterListener?.onNothingSelected(parent)
                screenListener?.onNothingSelected(parent)
            }
        })
    }

    fun setOnItemSelectedListenerForAdapter(listener: OnItemSelectedListener) {
        adapterListener = listener
    }

    override fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        screenListener = listener
    }

    override fun setSelection(position: Int) {
        invalidSelection = position !in 0 until count
        if (!invalidSelection) super.setSelection(position)
    }
}
