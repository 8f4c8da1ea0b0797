package su.quaretec.proxyutility.ui

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.launchCoroutine

/*Задача на смену свернутости группы*/
internal class ChangeExpandedTask(
    /*Идентификатор группы*/
    private val groupId: String?,
    /*Экземпляр активности*/
    private val activity: MainActivity
) {
    /**
     * When groupId is null nothing is toggled or saved, and only the current expanded state from
     * loadExpanded is applied to the layout.
     */
    suspend fun run(scope: CoroutineScope) {
        /*Если передан id группы*/
        if (groupId != null) {
            /*поиск группы*/
            groupId.let {
                // The matching cache is toggled in place, so the same list is assigned to
                // groupCachesState below, even when no group matched.
                val groupCaches = activity.mainViewModel.groupCaches
                /*Ищем группу*/
                val member = groupCaches
                    .firstOrNull { cache -> cache.groupId == it }
                /*Если группа найдена*/
                if (member != null) {
                    /*Меняем значение свернутости*/
                    member.expanded = !member.expanded
                    /*Получаем сохраненное значение*/
                    val subscription = member.subscription
                    /*Если оно есть*/
                    if (subscription != null) {
                        /*Обновляем значение свернутости*/
                        subscription.updateExpanded(member.expanded)
                        /*Сохраняем обновленное значение*/
                        activity.mainViewModel.storage
                            .put(member.groupId, Gson().toJson(subscription))
                        /*Иначе*/
                    } else {
                        /*Сохраняем свернутость*/
                        activity.mainViewModel.prefs.editor
                            .putBoolean(
                                "storageExpandStatus",
                                member.expanded
                            )
                            .apply()
                    }
                }
                /*Обновляем значение для списка в UI*/
                activity.mainViewModel.groupCachesState.value = groupCaches
            }
        }
        /*Загружаем итоговое значение свернутости*/
        val expanded = activity.mainViewModel.loadExpanded()
        /*Переходим в основной поток*/
        launchCoroutine(scope, Dispatchers.Main) {
            // param and paramConstraint are the same layoutParams object cast twice, so the margin
            // and constraint changes land on one instance.
            val binding = activity.binding
            /*Текущие лейаут параметры контента*/
            val param =
                binding.mainContent.layoutParams as ViewGroup.MarginLayoutParams
            val paramConstraint =
                binding.mainContent.layoutParams as ConstraintLayout.LayoutParams
            // The two bottom anchors are always set as a pair: one gets a view id and the other
            // -1, so only one anchor is active at a time.
            if (expanded) {
                binding.collapsedPanel.visibility = View.GONE
                binding.expandedBackground.visibility = View.VISIBLE
                /*Обновляем лейаут параметры*/
                param.bottomMargin =
                    activity.resources.getDimension(R.dimen.main_content_padding_secondary)
                        .toInt()
                paramConstraint.bottomToTop = binding.expandedBackground.id
                paramConstraint.bottomToBottom = -1
                /*Обновляем инсеты*/
                activity.refreshInsets()
            } else {
                // In the collapsed state the content is anchored to bottomContainer with no bottom
                // margin. In the expanded state it is anchored to expandedBackground with a bottom
                // margin.
                binding.collapsedPanel.visibility = View.VISIBLE
                binding.expandedBackground.visibility = View.GONE
                /*Обновляем лейаут параметры*/
                param.bottomMargin = 0
                paramConstraint.bottomToBottom = binding.bottomContainer.id
                paramConstraint.bottomToTop = -1
                /*Обновляем инсеты*/
                activity.refreshInsets()
            }
        }
    }
}
