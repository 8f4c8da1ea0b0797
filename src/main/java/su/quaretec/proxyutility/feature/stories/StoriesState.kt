/*
 * Immutable stories screen state; close enablement, close visibility and the starting page are
 * derived once at construction, so copy() recomputes them.
 */
package su.quaretec.proxyutility.feature.stories

import android.view.View.GONE
import android.view.View.VISIBLE

import kotlinx.collections.immutable.PersistentList

import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity

internal data class StoriesState(
    val stories: PersistentList<RemoteMessageEntity>,
    val isForceOpen: Boolean,
    val secondsUntilCloseEnable: Int
) {

    val isCloseEnabled: Boolean = secondsUntilCloseEnable <= 0
    val closeVisibility: Int = if (isForceOpen) VISIBLE else GONE
    /**
     * Page 0 when every story is watched or the list is empty.
     */
    val firstUnwatchedIndex: Int = stories.indexOfFirst { !it.isWatched }.takeIf { it != -1 } ?: 0

}
