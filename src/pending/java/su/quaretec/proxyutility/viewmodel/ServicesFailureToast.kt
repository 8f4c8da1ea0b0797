package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R

/**
 * Shows the services-failure string resource through the view model's toast helper.
 */
suspend fun showServicesFailureToast(viewModel: MainViewModel) {
    viewModel.showToast(R.string.toast_services_failure)
}
