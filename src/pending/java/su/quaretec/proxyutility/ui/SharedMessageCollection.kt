/*
 * Collects each message from the activity's shared flow and imports it as a config batch, one at a
 * time.
 */
package su.quaretec.proxyutility.ui

import java.util.concurrent.CancellationException

class SharedMessageCollection(
    private val activity: MainActivity
) {
    suspend fun run() {
        activity.sharedFlow.collect {
            try {
                activity.importBatchConfigWithDefaults(it)
            } catch (e: Throwable) {
                /*Прерывание и отмену пробрасываем дальше, остальные ошибки игнорируем*/
                if (e is InterruptedException || e is CancellationException) {
                    // Other errors are swallowed so one bad message does not end the collection.
                    throw e
                }
            }
        }
    }
}
