package su.quaretec.proxyutility.ui

import android.view.ViewGroup
import android.view.ViewTreeObserver

/*Слушатель на очистку текста в гео тексте*/
internal class ToolbarTextClearListener(
    /*Экземпляр активности*/
    private val activity: MainActivity,
    /*Порог размера*/
    private val threshold: Float
) : ViewTreeObserver.OnGlobalLayoutListener {
    /*При завершении работы макета*/
    override fun onGlobalLayout() {
        /*Убираем себя из слушателей*/
        activity.binding.toolbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
        /*Получаем ширину панели*/
        val totalWidth = activity.binding.toolbar.width
        /*Проверям отступ в лейаут параметрах тулбара*/
        val paramToolbar =
            activity.binding.toolbarMainSettings.layoutParams
        /*Получаем отступ в начале*/
        val toolbarStartMargin =
            if (paramToolbar is ViewGroup.MarginLayoutParams) paramToolbar.marginStart else 0
        /*Вычисляем свободное пространство без отступа слева*/
        val spaceAfterToolbar =
            totalWidth - toolbarStartMargin - activity.binding.toolbarMainSettings.width
        /*Проверям отступ в лейаут параметрах гео текста*/
        val paramGeoText =
            activity.binding.toolbarGeoFilesText.layoutParams
        /*Получаем отступ в начале*/
        val geoStartMargin =
            if (paramGeoText is ViewGroup.MarginLayoutParams) paramGeoText.marginStart else 0
        /*Оставшаяся ширина для гео текста*/
        val geoTextWidth = spaceAfterToolbar - geoStartMargin - activity.binding.toolbarGeoFilesText.paddingEnd
        /*Если порог задан и место есть*/
        if (threshold > 0 && geoTextWidth > 0) {
            /*Подгоняем гео текст и очищаем его*/
            activity.fitGeoFilesText()
            // The text is cleared only when threshold is positive and geoTextWidth is positive.
            // For example, width 400 minus margin 16 minus settings 120 leaves 264. Then minus geo
            // margin 8 and paddingEnd 8 leaves 248. Since the listener removes itself first, this
            // runs once per registration.
            activity.binding.toolbarGeoFilesText.text = ""
        }
    }
}
