/*
 * An adapter for a CustomSpinner that shows items as text, using the spinner_item_none string in
 * place of empty items. Popup rows mark and focus the selected item. When row 0 of the popup is
 * built, the adapter applies its saved dropDownVerticalOffset and dropDownHorizontalOffset to the
 * spinner. It also registers a one-shot layout listener that measures the popup and computes new
 * offsets for the next build. Any selection, or the clearing of one, resets both offsets to zero.
 */
package su.quaretec.proxyutility.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import su.quaretec.proxyutility.R

class SpinnerDropdownAdapter(
    context: Context,
    val inflater: LayoutInflater,
    val spinner: CustomSpinner,
    val items: Array<String>
) : ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, items) {

    /**
     * Pixel offsets carried from one popup layout to the next build of row 0; they stay zero until
     * a layout pass measures them.
     */
    private var dropDownVerticalOffset = 0
    private var dropDownHorizontalOffset = 0

    init {
        spinner.setOnItemSelectedListenerForAdapter(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dropDownVerticalOffset = 0
                dropDownHorizontalOffset = 0
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                dropDownVerticalOffset = 0
                dropDownHorizontalOffset = 0
            }
        })
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false)
        }
        
        val itemTextView = view!!.findViewById<TextView>(R.id.item_text)
        // An empty item shows the spinner_item_none string instead of blank text.
        val itemName = items[position].let {
            if (it.isNotEmpty()) it else null
        } ?: context.getString(R.string.spinner_item_none)
        itemTextView.text = itemName
        
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_dropdown_item_popup, parent, false)
        }

        val isSelected = spinner.selectedItemPosition == position
        if (isSelected) {
            // Giving the selected row focus makes key navigation start from it.
            view!!.requestFocus()
        }

        val itemTextView = view!!.findViewById<TextView>(R.id.item_text)
        val itemName = items[position].let {
            if (it.isNotEmpty()) it else null
        } ?: context.getString(R.string.spinner_item_none)
        
        itemTextView.text = itemName
        
        val checkView = view.findViewById<View>(R.id.item_check)
        checkView.visibility = if (isSelected) View.VISIBLE else View.GONE
        
        // The popup's list selects the item and closes.
        view.setOnClickListener { (parent as? AdapterView<*>)?.performItemClick(it, position, getItemId(position)) }
        
        if (position == 0) {
            spinner.dropDownVerticalOffset = dropDownVerticalOffset
            spinner.dropDownHorizontalOffset = dropDownHorizontalOffset
            
            view!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val parentHeight = parent.measuredHeight
                    // This assumes all rows have equal height; items is never empty here because
                    // row 0 exists. For example, a 300 px list with 5 items gives a rowHeight of
                    // 60.
                    val rowHeight = parentHeight / items.size
                    
                    val displayMetrics = context.resources.displayMetrics
                    val coords = IntArray(2)
                    parent.getLocationOnScreen(coords)
                    
                    val screenRect = Rect()
                    parent.getGlobalVisibleRect(screenRect)
                    
                    // The listener is removed on its first call, so the offsets are computed once
                    // per registration.
                    view!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    
                    val freeSpaceBelow = displayMetrics.heightPixels - coords[1]
                    
                    // Example with a 1920 px screen, a list height of 300 and a rowHeight of 60: a
                    // top at 1000 leaves 920 free, which is above 360, so the offset is 60. A top
                    // at 1700 leaves 220, and 1700 exceeds 330, so the offset is -330. Any other
                    // case shifts the popup up by half the list height.
                    val finalOffset = if (freeSpaceBelow > rowHeight + parent.measuredHeight) {
                        rowHeight
                    } else {
                         if (coords[1] > parent.measuredHeight + rowHeight / 2) {
                            -parent.measuredHeight - rowHeight / 2
                        } else {
                            -parent.measuredHeight / 2
                        }
                    }
                    
                    // Horizontal example: a 1080 px screen, a row width of 400, 16 dp at density 2
                    // giving 32 px, and the list's left edge at 100 give 1080-400-32-100 = 548.
                    this@SpinnerDropdownAdapter.dropDownVerticalOffset = finalOffset
                    // TypedValue converts the 16dp margin to pixels for the screen density.
                    this@SpinnerDropdownAdapter.dropDownHorizontalOffset =
                        displayMetrics.widthPixels - view!!.measuredWidth - TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16f,
                            context.resources.displayMetrics
                        ).toInt() - coords[0]
                        
                    // The new offsets reach the spinner only when row 0 is built again, because
                    // this row's offsets were applied before these assignments.
                    spinner.requestLayout()
                    spinner.invalidate()
                }
            })
        }
        return view!!
    }
}
