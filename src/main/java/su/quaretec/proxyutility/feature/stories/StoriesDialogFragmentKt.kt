package su.quaretec.proxyutility.feature.stories

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.firebase.FirebaseMessagingStore
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity

private const val TAG = "StoriesDialogFragment"

/** Opens the stories; one stories dialog at a time. */
fun StoriesDialogFragment.Companion.show(fragmentManager: FragmentManager, stories: List<RemoteMessageEntity>, force: Boolean) {
    if (fragmentManager.findFragmentByTag(TAG) != null) return
    StoriesDialogFragment().apply {
        arguments = bundleOf("force" to force)
        requireArguments().putParcelableArrayList("stories", ArrayList(stories))
    }.show(fragmentManager, TAG)
}

/** Drops the expired messages, then opens the unwatched FORCE ones in forced mode whenever there are any. */
suspend fun StoriesDialogFragment.Companion.showForced(fragmentManager: FragmentManager) {
    val store = FirebaseMessagingStore.getInstance()
    withContext(Dispatchers.IO) { store.clearExpiredMessages() }
    store.messagesState.filterNotNull().collect { show(fragmentManager, it, true) }
}
