/*
 * Counts down a shared counter on each import result. At zero or below, it publishes
 * configGroupList and tells callListener that the batch has finished.
 */
package su.quaretec.proxyutility.viewmodel

import kotlin.jvm.internal.Ref
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener

class RezervUpdateImportListener(
    private val counter: Ref.IntRef,
    private val viewModel: MainViewModel
) : ImportConfigViaSubResultListener {
    override fun onResult() {
        counter.element--
        if (counter.element <= 0) {
            viewModel.liveConfigGroups.postValue(viewModel.configGroupList)
            viewModel.callListener?.onCallFinished()
        }
    }
}
