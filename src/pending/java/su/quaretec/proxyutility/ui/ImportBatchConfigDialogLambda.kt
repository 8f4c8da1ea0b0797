/*
 * Marks the activity ready, whatever it was before, then shows the subscription update progress
 * dialog in its parsing-error state.
 */
package su.quaretec.proxyutility.ui

class ImportBatchConfigDialogLambda(
    private val activity: MainActivity
) {

    suspend operator fun invoke() {
        activity.ready.getAndSet(true)
        DialogSubscriptionUpdateProgress.show(
            activity.supportFragmentManager,
            DialogSubscriptionUpdateProgress.State.ERROR_PARSING
        )
    }
}
