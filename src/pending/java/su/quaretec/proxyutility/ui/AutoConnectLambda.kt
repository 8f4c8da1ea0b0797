package su.quaretec.proxyutility.ui

class AutoConnectLambda(private val activity: MainActivity) {

    suspend operator fun invoke() {
        // Returns without connecting when config groups or their servers are null.
        val profilesAll = activity.mainViewModel.loadConfigGroups()?.servers ?: return
        // A ping of -1 means no value and sorts last; an empty list gives null, which connects nothing.
        val bestconfig = profilesAll.minByOrNull { it.affiliation?.ping?.takeIf { ping -> ping != -1L } ?: Long.MAX_VALUE }
        activity.autoConnect(bestconfig)
    }
}
