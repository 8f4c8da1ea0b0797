package su.quaretec.proxyutility.ui

import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/**
 * Starts only when the background is not visible. It resets the text and the background, then fades
 * the background in while rotating the settings icon to 45°. The fade's end grows the text to fit.
 */
fun showAnimStartDownload(activity: MainActivity, defaultText: String?) {
    if (activity.binding.toolbarGeoFilesBackground.visibility != View.VISIBLE) {
        // 1. Изменение ширины от 0 до mWTEMP - 0.5s

        // 2. Анимация вращения u 45 градусов - 0.5s

        // 1. Настройка начального состояния
        // Убеждаемся, что r и p имеют начальные параметры
        activity.binding.toolbarGeoFilesText.text = ""
        // The text starts empty and GONE so old text cannot show while the background fades in.
        activity.binding.toolbarGeoFilesText.visibility = View.GONE

        // Ширина r — 36dp
        val layoutParams = activity.binding.toolbarGeoFilesBackground.layoutParams
        // 36dp matches the width AnimEndDownloadAnimatorListener restores on close.
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            36f,
            activity.resources.displayMetrics
        ).toInt()

        activity.binding.toolbarGeoFilesBackground.layoutParams = layoutParams

        // Анимация вращения u (45 градусов)
        val rotateAnimationStart = RotateAnimation(
            0f, 45f, // Вращение с 0 до 45 градусов
            Animation.RELATIVE_TO_SELF, 0.5f, // pivotX (центр)
            Animation.RELATIVE_TO_SELF, 0.5f  // pivotY (центр)
        ).apply {
            duration = 500
            interpolator = LinearInterpolator()
        }

        // Анимация показа r (fade-in)
        val alphaAnimation = AlphaAnimation(0f, 1f).apply {
            duration = 500
            // Listener для установки финального текста и запуска анимации ширины r
            setAnimationListener(AnimStartDownloadAnimationListener(activity, defaultText))
        }


        // Both run 500 ms in parallel; with the 500 ms width growth, the opening takes about 1 s.
        activity.binding.toolbarGeoFilesBackground.startAnimation(alphaAnimation) // Показываем r (параллельно вращению u)
        activity.binding.toolbarMainSettings.startAnimation(rotateAnimationStart) // Запускаем вращение u
    }
}
