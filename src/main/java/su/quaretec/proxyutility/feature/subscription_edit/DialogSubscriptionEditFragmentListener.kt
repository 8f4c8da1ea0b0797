package su.quaretec.proxyutility.feature.subscription_edit

interface DialogSubscriptionEditFragmentListener {
    fun onSubscriptionChanged(subId: String?, wasPopulated: Boolean)

    /**
     * This is a suspending function, so callers must invoke it from a coroutine.
     */
    suspend fun saveSubscription(
        editRemarks: String?,
        editUrl: String?,
        editEncrypted: Boolean?,
        allowInsecure: Boolean?,
    )
}
