/*
 * A RecyclerView decoration that puts `spacing` pixels below every item and no offset on the other
 * three sides.
 */
package su.quaretec.proxyutility.ui.foundation.component

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

data class SpacingDecorator(val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.top = 0
        outRect.left = 0
        outRect.right = 0
        outRect.bottom = spacing
    }

    override fun toString(): String {
        return "SpacingDecorator(top=0, bottom=$spacing, start=0, end=0)"
    }

    /**
     * Depends only on spacing, matching the data-class equals; for example, spacing 8 gives 7688.
     */
    override fun hashCode(): Int {
        return spacing * 961
    }
}
