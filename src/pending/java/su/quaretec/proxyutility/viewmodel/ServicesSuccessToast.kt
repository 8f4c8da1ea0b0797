package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R

/**
 * Shows the services-success string resource through the view model's toast helper.
 */
suspend fun showServicesSuccessToast(viewModel: MainViewModel) {
    viewModel.showToast(R.string.toast_services_success)
}
