package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.util.XRayConfigUtil

internal suspend fun testServerRealPing(viewModel: MainViewModel, guid: String) {
    viewModel.showStatusMessage(R.string.connection_test_testing)

    // If the config fails to build, nothing is saved and no error is reported.
    val result = XRayConfigUtil.buildConfig(viewModel.application, guid)
    if (result.success) {
        viewModel.saveRealPingResult(guid, result.json)
    }
}
