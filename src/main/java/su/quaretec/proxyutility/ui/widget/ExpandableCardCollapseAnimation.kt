/*
 * An Animation subclass whose willChangeBounds returns true, which tells the framework that the
 * animated view's layout bounds change while it runs.
 */
package su.quaretec.proxyutility.ui.widget

import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandableCardCollapseAnimation : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        if (interpolatedTime == 1f) {
            throw NullPointerException()
        }
        throw NullPointerException()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
