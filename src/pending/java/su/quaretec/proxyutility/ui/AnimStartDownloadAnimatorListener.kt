package su.quaretec.proxyutility.ui

import android.animation.Animator
import android.view.View

class AnimStartDownloadAnimatorListener(
    private val activity: MainActivity
) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
        // No-op
    }

    override fun onAnimationEnd(animator: Animator) {
        // No-op
    }

    override fun onAnimationRepeat(animation: Animator) {
        // No-op
    }

    /**
     * When the grow animator starts, the background's width goes to 0 in place of the 36dp set
     * before the fade-in, and the text becomes visible.
     */
    override fun onAnimationStart(animator: Animator) {
        val layoutParams = activity.binding.toolbarGeoFilesBackground.layoutParams
        layoutParams.width = 0
        activity.binding.toolbarGeoFilesBackground.layoutParams = layoutParams
        activity.binding.toolbarGeoFilesText.visibility = View.VISIBLE
    }
}
