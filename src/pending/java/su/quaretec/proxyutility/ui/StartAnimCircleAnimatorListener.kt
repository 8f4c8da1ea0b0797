/*
 * Animator listener that, when its animation ends and the activity's circleAnimating flag is still
 * set, queues the activity's end-connection circle animation on Dispatchers.Main through its
 * lifecycleScope. Cancel, repeat and start do nothing.
 */
package su.quaretec.proxyutility.ui

import android.animation.Animator
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.extension.launchWithDispatcher

class StartAnimCircleAnimatorListener(
    private val activity: MainActivity
) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
        // No-op
    }

    override fun onAnimationRepeat(animation: Animator) {
        // No-op
    }

    override fun onAnimationEnd(animation: Animator) {
        // Animator.cancel also ends in onAnimationEnd, so this flag alone decides whether the
        // follow-up animation runs.
        if (activity.circleAnimating) {
            activity.circleAnimating = true

            // Use launchWithDispatcher for repeated animations
            activity.lifecycleScope.launchWithDispatcher(
                Dispatchers.Main
            ) {
                activity.startAnimCircleEndConnection()
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
        // No-op
    }
}
