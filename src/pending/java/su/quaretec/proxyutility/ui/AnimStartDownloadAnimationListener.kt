package su.quaretec.proxyutility.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Animation
import su.quaretec.proxyutility.R
import unnamed.GeoFileMapper
import unnamed.GeoTextWidthUpdateListener

/**
 * Handles the end of the background's fade-in: sets the geo text, then grows the text to fit it.
 */
class AnimStartDownloadAnimationListener(
    private val activity: MainActivity,
    private val defaultText: String?
) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
        // No-op
    }

    override fun onAnimationEnd(animation: Animation) {
        // 1. Устанавливаем текст для geo-файлов
        val geoFinalString = activity.downloadGeoFilesManager.geoFiles.asSequence()
            .map(GeoFileMapper(activity, 6))
            .firstOrNull { it.isNotEmpty() } ?: defaultText
        ?: activity.getString(R.string.routing_downloading_geo_files_progress)
        activity.animateGeoFilesText(geoFinalString)

        // 2. Скрываем geo_text перед анимацией ширины
        activity.binding.toolbarGeoFilesText.visibility = View.INVISIBLE

        // 3. Анимация ширины r.width от 0 до auto (0.5s)
        activity.binding.toolbarGeoFilesText.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        // The text is INVISIBLE, not GONE, so it still takes part in layout while the target width
        // is taken.
        val WTEMP = activity.computeGeoTextMaxWidth()

        ValueAnimator.ofInt(1, WTEMP).apply {
            duration = 500
            addUpdateListener(GeoTextWidthUpdateListener(activity, 2))
            addListener(AnimStartDownloadAnimatorListener(activity))
            start()
        }
    }

    override fun onAnimationStart(animation: Animation) {
        // The background is made visible as the fade-in starts, or the fade would not be seen.
        activity.binding.toolbarGeoFilesBackground.visibility = View.VISIBLE
    }
}
