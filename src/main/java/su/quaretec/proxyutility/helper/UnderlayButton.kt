/*
 * Draws one swipe button into the rectangle that SwipeHelper.drawButtons hands it: a colored
 * background, a tinted icon, an optional caption and an optional separator. The layout mirrors
 * with the sign of dX, so the icon stays toward the row's outer edge. After drawing, the button
 * keeps the rectangle and row position. SwipeHelperTouchListener uses the rectangle to hit-test
 * taps and passes the position to clickListener.
 */
package su.quaretec.proxyutility.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import kotlin.math.min
import su.quaretec.proxyutility.R

class UnderlayButton(
    val iconRes: Int,
    val backgroundColorRes: Int,
    val textRes: Int? = null,
    val clickListener: UnderlayButtonClickListener,
    val separatorColorRes: Int? = android.R.color.white,
    val keepOpen: Boolean = true
) {

    /**
     * Both position and bounds are set at the end of draw and read by the touch listener.
     */
    var position: Int = 0
    var bounds: Rect? = null

    fun draw(
        context: Context,
        dX: Float,
        canvas: Canvas,
        bounds: Rect,
        position: Int,
        count: Int,
        size: Int
    ) {
        // Icon
        val icon = context.getDrawable(iconRes)
        icon?.setTint(ContextCompat.getColor(context, R.color.colorRvActionsIcon))
        icon?.setTintMode(PorterDuff.Mode.SRC_IN)
        // A missing drawable gives -1 for both sizes, and the centering math below still runs on
        // those values.
        val iconHeight = icon?.intrinsicHeight ?: -1
        val iconWidth = icon?.intrinsicWidth ?: -1

        // Text
        val textPaint = Paint()
        val bound = Rect()
        val text = textRes?.let { context.getString(it) }

        // The caption paint is set up only when textRes is given (10sp, white, default typeface,
        // centered), and its measured bounds feed the vertical layout.
        text?.let { textPaint.color = ContextCompat.getColor(context, android.R.color.white) }
        text?.let {
            textPaint.textSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10F, context.resources.displayMetrics)
        }
        text?.let { textPaint.typeface = Typeface.DEFAULT }
        text?.let { textPaint.textAlign = Paint.Align.CENTER }
        text?.let { textPaint.getTextBounds(it, 0, text.length, bound) }

        // Background
        val background = ContextCompat.getColor(context, backgroundColorRes)
        val separator: Int? = separatorColorRes?.let { ContextCompat.getColor(context, it) }


        // Draw
        val buttonBackground = ColorDrawable(background)
        val separatorDrawable = separator?.let { ColorDrawable(it) }

        // Combined height of icon and caption, used to center the pair vertically.
        val height = iconHeight + bound.height()
        // Caps the layout width at 200 px, the per-button share used by SwipeHelper; for a
        // 200-wide rect and a 48 px icon, iconLeft and iconRight sit 76 px in from each edge.
        val width = min(bounds.width(), 200)

        val iconLeft = bounds.left + (width - iconWidth) / 2
        // When the rect is wider than 200, iconRight keeps the icon near the right edge for
        // negative dX, and iconLeft keeps it near the left edge otherwise.
        val iconRight = bounds.right - (width - iconWidth) / 2
        var iconTop = bounds.top + (bounds.height() - iconHeight) / 2

        // Negative dX puts the buttons on the right; the separator is a 1dp strip at the rect's
        // left edge, facing the next button.
        if (dX < 0) {
            buttonBackground.bounds = bounds
            buttonBackground.draw(canvas)
            // Separator line on every button except the last one
            if (count < size - 1) {
                if (separator != null) {
                    separatorDrawable?.bounds = bounds
                    separatorDrawable?.bounds?.right = bounds.left + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, context.resources.displayMetrics).toInt()
                    separatorDrawable?.color = separator
                    separatorDrawable?.draw(canvas)
                }
            }

            if (text != null) {
                // With a caption, the icon moves up so icon and text are centered together. A 160
                // px rect, a 48 px icon and 20 px of text give iconTop = top + 46, with the text
                // baseline 10dp plus 10 px below the icon.
                iconTop = bounds.top + (bounds.height() - height) / 2
                canvas.drawText(
                    text,
                    bounds.left.toFloat() + bounds.width() / 2,
                    iconTop + iconHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.resources.displayMetrics) + bound.height() / 2,
                    textPaint
                )
            }
            icon?.setBounds(iconRight - iconWidth, iconTop, iconRight, iconTop + iconHeight)
            icon?.draw(canvas)
        } else {
            // Non-negative dX mirrors the layout: the separator goes on the right edge and the
            // icon is placed from iconLeft.
            buttonBackground.bounds = bounds
            buttonBackground.draw(canvas)
            // Separator line on every button except the last one
            if (count < size - 1) {
                if (separator != null) {
                    separatorDrawable?.bounds = bounds
                    separatorDrawable?.bounds?.left = bounds.right - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, context.resources.displayMetrics).toInt()
                    separatorDrawable?.color = separator
                    separatorDrawable?.draw(canvas)
                }
            }

            if (text != null) {
                iconTop = bounds.top + (bounds.height() - height) / 2
                canvas.drawText(
                    text,
                    bounds.left.toFloat() + bounds.width() / 2,
                    iconTop + iconHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.resources.displayMetrics) + bound.height() / 2,
                    textPaint
                )
            }
            icon?.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight)
            icon?.draw(canvas)
        }

        // Stored after drawing, so the next tap is tested against where the button was last drawn.
        this.bounds = bounds
        this.position = position
    }
}
