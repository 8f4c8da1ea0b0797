/*
 * Holds a subscription item with its url and remark so the check can run later inside a coroutine.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.ApiManager

/*Проверка выбранного конфига*/
internal class ConfigSelectedCheck(
    /*Конфигурация*/
    private val item: SubscriptionItem,
    private val url: String,
    private val remark: String,
) {
    /**
     * Hands all three values plus the CHECK_HAPP base URL to the app-wide interactor.
     */
    suspend fun run() {
        /*Делаем проверку*/
        HappApplication.instance
            .checkExtraIdsInteractor.check(
                url,
                remark,
                item,
                ApiManager.ApiBaseUrl.CHECK_HAPP
            )
    }
}
