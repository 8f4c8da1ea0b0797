package su.quaretec.proxyutility.interfaces

import su.quaretec.proxyutility.dto.ResultImportProfile

/**
 * Receives the main action and the outcome of a profile import.
 */
interface MainActivityActionsListener {
    fun onMainAction()

    fun onImportProfileResult(result: ResultImportProfile)
}
