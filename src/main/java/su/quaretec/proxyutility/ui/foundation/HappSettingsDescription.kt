/*
 * A text view for setting descriptions: its init block sets the size to 12 scaled pixels and the
 * color to settingsTextDescription, and it runs after the AppCompatTextView constructor, so these
 * replace any size or color from attrs.
 */
package su.quaretec.proxyutility.ui.foundation

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import su.quaretec.proxyutility.R

class HappSettingsDescription @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.settingsTextDescription,
                null
            )
        )
    }
}
