/*
 * Watches touches on the RecyclerView for a SwipeHelper without consuming them, since
 * onInterceptTouchEvent always returns false. On ACTION_DOWN while a row is open, a tap on one of
 * the helper's underlayButtons calls that button's listener. The open row closes when the tap hits
 * a button without keepOpen or lands above or below the row. Closing queues the row in
 * pendingRemovals, resets swipedPosition and clickCount, and lets removePendingItems rebind it.
 */
package su.quaretec.proxyutility.helper

import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class SwipeHelperTouchListener(private val swipeHelper: SwipeHelper) : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
        val pendingRemovals = swipeHelper.pendingRemovals

        if (swipeHelper.swipedPosition < 0) return false
        // Raw screen coordinates, compared with the row's global visible rect to test only the
        // vertical band.
        val point = Point(event.rawX.toInt(), event.rawY.toInt())

        val swipedViewHolder = swipeHelper.recyclerView.findViewHolderForAdapterPosition(swipeHelper.swipedPosition)
            ?: return false
        val swipedItem = swipedViewHolder.itemView
        val rect = Rect()
        swipedItem.getGlobalVisibleRect(rect)

        if (event.action == MotionEvent.ACTION_DOWN) {
            if (rect.top < point.y && rect.bottom > point.y) {
                if (!swipeHelper.pendingClose) {
                    var handleResult = Pair(false, false)
                    // Button bounds are in RecyclerView coordinates as drawn by onChildDraw, so
                    // the test uses event.x and event.y; the first hit wins and receives the open
                    // row's view holder.
                    for (button in swipeHelper.underlayButtons) {
                        handleResult = button.bounds?.let {
                                if (it.contains(event.x.toInt(), event.y.toInt())) {
                                    button.clickListener.onClick(button.position, swipedViewHolder)
                                    Pair(true, button.keepOpen)
                                } else {
                                    Pair(false, false)
                                }
                            } ?: Pair(false, false)
                        if (handleResult.first) break
                    }
                    // A tap inside the row that misses every button leaves the row open.
                    if (!handleResult.first) return false

                    // The pressed button keeps the row open: close it on the next draw
                    if (handleResult.second) {
                        swipeHelper.clickCount++
                        if (swipeHelper.swipedPosition > -1) {
                            swipeHelper.pendingClose = true
                            swipedItem.requestLayout()
                            swipedItem.invalidate()
                            return false
                        }
                        return false
                    }
                    // A button without keepOpen closes the row right after its click.
                    if (!pendingRemovals.contains(swipeHelper.swipedPosition)) {
                        pendingRemovals.add(swipeHelper.swipedPosition)
                    }
                    swipeHelper.clickCount = 0
                    swipeHelper.swipedPosition = -1
                    swipeHelper.removePendingItems()
                    return false
                }
            } else {
                // A press above or below the open row closes it.
                if (!pendingRemovals.contains(swipeHelper.swipedPosition)) {
                    pendingRemovals.add(swipeHelper.swipedPosition)
                }
                swipeHelper.swipedPosition = -1
                swipeHelper.clickCount = 0
                swipeHelper.removePendingItems()
            }
        }
        return false
    }

    override fun onTouchEvent(view: RecyclerView, event: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
