package su.quaretec.proxyutility.feature.subscription_edit

interface DialogSubscriptionEditFragmentListener {
    /**
     * Called after the dialog has stored the subscription; needUpdate asks for a re-import
     * because its URL changed.
     */
    fun onSubscriptionEdited(subId: String, needUpdate: Boolean)
}
