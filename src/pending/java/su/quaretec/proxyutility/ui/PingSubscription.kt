package su.quaretec.proxyutility.ui

/**
 * Delegates to the view model, which pings the subscription URL.
 */
fun MainActivity.pingSubscription(subscriptionUrl: String) {
    mainViewModel.pingSubscription(subscriptionUrl)
}
