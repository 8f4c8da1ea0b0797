/*
 * Each draw centres a square whose side is 70% of the smaller view side. For a 1000×600 view: side
 * 420, left 290, top 90. One path holds the full view and the square with opposite windings, so
 * the dim fill skips the square.
 */
package su.quaretec.proxyutility.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Dims the camera preview around a centred square where the QR code is to be held, and outlines
 * the square.
 */
class QROverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Black at alpha 160 of 255.
     */
    private val dim = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // 3 dp, converted to pixels.
        strokeWidth = 3 * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = minOf(width, height) * 0.7f
        val left = (width - side) / 2
        val top = (height - side) / 2
        val hole = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            // The counter-clockwise winding leaves this square unfilled under the default non-zero
            // fill rule.
            addRect(left, top, left + side, top + side, Path.Direction.CCW)
        }
        canvas.drawPath(hole, dim)
        canvas.drawRect(left, top, left + side, top + side, frame)
    }
}
