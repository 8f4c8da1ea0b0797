/*
 * Removes one server by key from the view model, then commits the change.
 */
package su.quaretec.proxyutility.ui

internal class DeleteServerTask(
    private val activity: MainActivity,
    private val serverKey: String,
) {
    suspend fun run() {
        activity.mainViewModel.removeServer(serverKey, true)
        activity.mainViewModel.commit()
    }
}
