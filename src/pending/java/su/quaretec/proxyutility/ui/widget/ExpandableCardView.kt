/*
 * A card view that, when attached to a window, resizes itself from its current measured height to
 * the height its content needs at the parent's width. A difference over 1000 px is applied at
 * once. A smaller one is animated by changing layoutParams.height on each frame.
 */
package su.quaretec.proxyutility.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.cardview.widget.CardView
import kotlin.math.abs

class ExpandableCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    var state: Boolean = false
        private set
    
    companion object {
        const val INITIAL_STATE = 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        val onAnimationEnd: () -> Unit = {}
        
        // Read before measure, which replaces the measured height with the content height.
        val measuredHeight = getMeasuredHeight()
        // An exact parent width with an unspecified height yields the full content height.
        measure(
            MeasureSpec.makeMeasureSpec((parent as View).width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val containerHeight = measuredHeight
        val fullHeightByContent = getMeasuredHeight()
        
        val delta = abs(fullHeightByContent - containerHeight)
        
        if (delta == 0) {
            return
        }
        
        // layoutParams is available in CardView
        if (delta > 1000) {
            // Both branches equal fullHeightByContent, because delta is the absolute difference.
            layoutParams.height = (if (containerHeight < fullHeightByContent) {
                containerHeight + delta
            } else {
                containerHeight - delta
            })
            requestLayout()
            return
        }
        
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (interpolatedTime == 1f) {
                    onAnimationEnd()
                }
                
                val params = this@ExpandableCardView.layoutParams
                // Example: going from 200 to 500 px gives a delta of 300, so at an
                // interpolatedTime of 0.5 the height is 350.
                params.height = (if (containerHeight < fullHeightByContent) {
                    (containerHeight + delta * interpolatedTime).toInt()
                } else {
                    (containerHeight - delta * interpolatedTime).toInt()
                })
                this@ExpandableCardView.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        
        // The duration in milliseconds is half the pixel change, so a 300 px change takes 150 ms.
        animation.setDuration((delta / 2).toLong())
        startAnimation(animation)
    }
}
