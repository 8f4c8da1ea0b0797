package su.quaretec.proxyutility.ui

import android.animation.ValueAnimator
import android.view.View
import unnamed.GeoTextWidthUpdateListener

fun showAnimEndDownload(activity: MainActivity) {
    // Runs only while r is visible, so repeated calls don't restart the closing sequence.
    if (activity.binding.r.visibility == View.VISIBLE) {
        //1. Изменение ширины от mWTEMP до 1 - 0.5s

        //2. Анимация обратного вращения u с 45° до 0° (0.5s)

        //3. Анимация скрытия r с alpha от 1 до 0 (0.5s)
        activity.binding.p.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val mWTEMP: Int = activity.computeGeoTextMaxWidth()

        // Shrinks from the computed width to 1 over 500 ms. The listener then resets r and plays
        // the fade-out.
        ValueAnimator.ofInt(mWTEMP, 1).apply { // Анимация ширины от mWTEMP до 1
            duration = 500
            addUpdateListener(GeoTextWidthUpdateListener(activity, 1))
            addListener(AnimEndDownloadAnimatorListener(activity))
            start()
        }
    }
}
