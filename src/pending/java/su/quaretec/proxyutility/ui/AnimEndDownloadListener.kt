package su.quaretec.proxyutility.ui

import android.view.View
import android.view.animation.Animation

class AnimEndDownloadListener(
    private val activity: MainActivity
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
        // No-op
    }

    /**
     * Hides the background when the fade-out ends; the view animation alone leaves it visible.
     */
    override fun onAnimationEnd(animation: Animation) {
        activity.binding.toolbarGeoFilesBackground.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animation?) {
        // No-op
    }
}
