package su.quaretec.proxyutility.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A spinner whose dropdown adapter hears each selection too, besides the listener the screen sets.
 */
class CustomSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSpinner(context, attrs) {
    private var adapterListener: OnItemSelectedListener? = null
    private var screenListener: OnItemSelectedListener? = null

    private val bothListeners = object : OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            adapterListener?.onItemSelected(parent, view, position, id)
            screenListener?.onItemSelected(parent, view, position, id)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            adapterListener?.onNothingSelected(parent)
            screenListener?.onNothingSelected(parent)
        }
    }

    fun setOnItemSelectedListenerForAdapter(listener: OnItemSelectedListener) {
        adapterListener = listener
        super.setOnItemSelectedListener(bothListeners)
    }

    override fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        screenListener = listener
        super.setOnItemSelectedListener(bothListeners)
    }
}
