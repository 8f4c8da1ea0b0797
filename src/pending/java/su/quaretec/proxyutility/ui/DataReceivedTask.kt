/*
 * Forwards one possibly null message into the activity's shared flow.
 */
package su.quaretec.proxyutility.ui

class DataReceivedTask(
    private val activity: MainActivity,
    private val message: String?,
) {
    suspend fun run() {
        activity.sharedFlow.emit(message)
    }
}
