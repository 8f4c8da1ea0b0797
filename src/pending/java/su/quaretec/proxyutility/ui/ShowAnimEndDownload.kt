package su.quaretec.proxyutility.ui

import android.animation.ValueAnimator
import android.view.View
import unnamed.GeoTextWidthUpdateListener

fun showAnimEndDownload(activity: MainActivity) {
    // Runs only while the background shows, so repeated calls don't restart the closing sequence.
    if (activity.binding.toolbarGeoFilesBackground.visibility == View.VISIBLE) {
        //1. Изменение ширины от mWTEMP до 1 - 0.5s

        //2. Анимация обратного вращения u с 45° до 0° (0.5s)

        //3. Анимация скрытия r с alpha от 1 до 0 (0.5s)
        activity.binding.toolbarGeoFilesText.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val mWTEMP: Int = activity.computeGeoTextMaxWidth()

        // Shrinks from the computed width to 1 over 500 ms. The listener then resets the background
        // and plays the fade-out.
        ValueAnimator.ofInt(mWTEMP, 1).apply { // Анимация ширины от mWTEMP до 1
            duration = 500
            addUpdateListener(GeoTextWidthUpdateListener(activity, 1))
            addListener(AnimEndDownloadAnimatorListener(activity))
            start()
        }
    }
}
