package su.quaretec.proxyutility.ui

import android.animation.Animator
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/**
 * Runs once the shrinking width animator ends. It resets the background and the text, then starts
 * the reverse rotation and the fade-out.
 */
class AnimEndDownloadAnimatorListener(
    private val activity: MainActivity
) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
        // No-op
    }

    override fun onAnimationRepeat(animation: Animator) {
        // No-op
    }

    override fun onAnimationEnd(animator: Animator) {
        // 1. Сброс ширины r
        val layoutParams = activity.binding.toolbarGeoFilesBackground.layoutParams
        // Restores the background to 36dp, the width showAnimStartDownload sets before the opening.
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            36f,
            activity.resources.displayMetrics
        ).toInt()
        activity.binding.toolbarGeoFilesBackground.layoutParams = layoutParams

        // Очищаем текст
        activity.binding.toolbarGeoFilesText.text = ""
        activity.binding.toolbarGeoFilesText.visibility = View.GONE

        // 2. Анимация обратного вращения u с 45° до 0° (0.5s)
        val rotateAnimationEnd = RotateAnimation(
            45f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 500
            interpolator = LinearInterpolator()
        }

        // 3. Анимация скрытия r с alpha от 1 до 0 (0.5s)
        val alphaAnimationEnd = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 500
            setAnimationListener(AnimEndDownloadListener(activity))
        }

        // Fade and rotation start together and each take 500 ms. The fade's listener hides the
        // background when it finishes.
        activity.binding.toolbarGeoFilesBackground.startAnimation(alphaAnimationEnd)

        activity.binding.toolbarMainSettings.startAnimation(rotateAnimationEnd)
    }

    override fun onAnimationStart(animation: Animator) {
        // No-op
    }
}
