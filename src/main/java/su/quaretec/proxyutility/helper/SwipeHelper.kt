/*
 * Adds swipe-to-reveal buttons, or swipe-to-act, to a RecyclerView by subclassing
 * ItemTouchHelper's callback and attaching both it and a touch listener at construction. During a
 * swipe, onChildDraw asks the subclass's fillButtons for a row's buttons, caches them per adapter
 * position in two maps, draws them in the exposed space and moves the row by a scaled amount. A
 * finished swipe reaches applySwipeAction. For SHOW_BUTTON it marks the row as open and adopts its
 * buttons as underlayButtons; for CALL_ACTION it fires the row's last button at once. The touch
 * listener shares swipedPosition, clickCount, pendingClose, pendingRemovals and underlayButtons
 * with this class to handle taps and to close the open row through removePendingItems.
 */
package su.quaretec.proxyutility.helper

import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.LinkedList
import kotlin.math.abs
import su.quaretec.proxyutility.util.Utils

abstract class SwipeHelper(
    val recyclerView: RecyclerView,
    private val swipeType: SwipeType,
    swipeDirs: Int
) : ItemTouchHelper.SimpleCallback(0, swipeDirs) {

    /**
     * Adapter position of the row left open, or -1 when none; the touch listener reads it and
     * resets it to -1 when the row closes.
     */
    var swipedPosition = -1
    /**
     * Key under which fillButtons stores and onChildDraw reads the button list; the touch listener
     * increments it when a keepOpen button is pressed, and it goes back to 0 when a row closes.
     */
    var clickCount = 0
    /**
     * Set by the touch listener after a keepOpen button press; the next onChildDraw then calls
     * applySwipeAction, which clears it again.
     */
    var pendingClose = false

    /**
     * Positions waiting to be rebound by removePendingItems; callers check contains before adding,
     * so each position is queued once.
     */
    val pendingRemovals = LinkedList<Int>()
    /**
     * Buttons of the open row, which the touch listener hit-tests against the bounds each button
     * stored while drawing.
     */
    var underlayButtons: MutableList<UnderlayButton> = mutableListOf()

    /**
     * Direction of the last completed SHOW_BUTTON swipe, replayed when pendingClose is handled; -1
     * when no row is open.
     */
    var swipeDirection = -1

    /**
     * Per-position caches of the list onChildDraw picked for a row, filled during a swipe and
     * emptied by applySwipeAction and removePendingItems.
     */
    private val cachedEndButtons = LinkedHashMap<Int, MutableList<UnderlayButton>>()
    private val cachedStartButtons = LinkedHashMap<Int, MutableList<UnderlayButton>>()
    /**
     * The two maps swap roles when Utils.isRtlLanguage() is true; leftButtons and rightButtons
     * never share a map.
     */
    val leftButtons = if (Utils.isRtlLanguage()) cachedStartButtons else cachedEndButtons
    val rightButtons = if (!Utils.isRtlLanguage()) cachedStartButtons else cachedEndButtons


    /**
     * Fraction of the row width a swipe must pass to count as complete: half for SHOW_BUTTON and
     * almost nothing for CALL_ACTION; applySwipeAction recomputes it after each SHOW_BUTTON swipe.
     */
    private var swipeThreshold = when (swipeType) {
        SwipeType.SHOW_BUTTON -> 0.5f
        SwipeType.CALL_ACTION -> 0.01f
    }


    val touchListener = SwipeHelperTouchListener(this)

    val itemTouchHelper = ItemTouchHelper(this)

    /**
     * Must stay below the two declarations it uses, since Kotlin runs property initializers and
     * init blocks in declaration order.
     */
    init {
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnItemTouchListener(touchListener)
    }

    companion object {
        /**
         * Splits dX evenly among the buttons. They are laid out from the row's right edge leftward
         * when dX is negative, and from its left edge rightward otherwise, so the first button
         * sits at the edge. For example, right 1080, dX -400 and two buttons give a width of -200
         * and rects 880..1080, then 680..880. Each button also gets its index from indexOf and the
         * list size, so it can decide whether to draw a separator.
         */
        fun drawButtons(
            canvas: Canvas,
            itemView: View,
            buttons: List<UnderlayButton>,
            position: Int,
            dX: Float
        ) {
            var right = itemView.right.toFloat()
            var left = itemView.left.toFloat()
            val width = dX / buttons.size
            if (dX < 0) {
                for (button in buttons) {
                    left = right + width
                    val rect = Rect(left.toInt(), itemView.top, right.toInt(), itemView.bottom)
                    button.draw(
                        itemView.context, dX, canvas, rect, position,
                        buttons.indexOf(button), buttons.size
                    )
                    right = left
                }
            } else {
                for (button in buttons) {
                    right = left + width
                    val rect = Rect(left.toInt(), itemView.top, right.toInt(), itemView.bottom)
                    button.draw(
                        itemView.context, dX, canvas, rect, position,
                        buttons.indexOf(button), buttons.size
                    )
                    left = right
                }
            }
        }
    }


    /**
     * Runs on every frame of a swipe or settle animation. Only ACTION_STATE_SWIPE draws buttons,
     * but calls that get past the position checks still move the row, handle pendingClose and
     * notice a row that has settled back closed.
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        val position = viewHolder.adapterPosition
        var maxDX = dX
        // A row without an adapter position is recorded as having no open row, and it is neither
        // drawn nor moved.
        if (position < 0) {
            swipedPosition = position
            return
        }

        val buttonsType = swipeType
        // Fresh maps for fillButtons on each frame. The local left/right aliases follow the same
        // RTL swap as the fields, while baseLeftButtons and baseRightButtons point at the fields
        // crosswise.
        val startButtons = LinkedHashMap<Int, MutableList<UnderlayButton>>()
        val endButtons = LinkedHashMap<Int, MutableList<UnderlayButton>>()

        val leftButtons = if(Utils.isRtlLanguage()) startButtons else endButtons
        val rightButtons = if(Utils.isRtlLanguage()) endButtons else startButtons

        val baseLeftButtons = this.rightButtons
        val baseRightButtons = this.leftButtons

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {
                // On the first frame of this row's swipe, the subclass is asked for its lists and
                // the one under clickCount is cached; later frames copy the cached list back
                // instead of calling fillButtons again.
                if (!baseRightButtons.containsKey(position)) {
                    fillButtons(
                        viewHolder,
                        startButtons,
                        endButtons
                    )
                    // With no list under clickCount the frame ends here, before super.onChildDraw,
                    // so the row is not moved.
                    if (leftButtons[clickCount] == null) return
                    baseRightButtons[position] = leftButtons[clickCount]!!
                } else {
                    if (baseRightButtons[position] == null) return
                    leftButtons[clickCount] = baseRightButtons[position]!!
                }
                val buttonList = leftButtons[clickCount]
                if (buttonList == null) return

                if (buttonsType == SwipeType.SHOW_BUTTON) {
                    // Scales the finger offset so a full-width swipe exposes 200 px per button:
                    // with width 1080, two buttons and dX -540 the row moves -200, and at dX -1080
                    // it moves -400.
                    maxDX = dX * buttonList.size * 200 / itemView.width
                } else {
                    maxDX = dX
                    // CALL_ACTION moves the row with the finger and fades it; dX -540 on a
                    // 1080-wide row gives alpha 0.5.
                    itemView.alpha = 1 - abs(dX) / itemView.width
                }
                drawButtons(c, itemView, buttonList, position, maxDX)
            } else {
                // Zero or positive dX: the same caching and scaling, using the other pair of maps.
                if (!baseLeftButtons.containsKey(position)) {
                    fillButtons(viewHolder, startButtons, endButtons)
                    if (rightButtons[clickCount] == null) return
                    baseLeftButtons[position] = rightButtons[clickCount]!!
                } else {
                    if (baseLeftButtons[position] != null) {
                        rightButtons[clickCount] = baseLeftButtons[position]!!
                    }
                }
                val buttonList = rightButtons[clickCount]
                if (buttonList == null) return

                if (buttonsType == SwipeType.SHOW_BUTTON) {
                    maxDX = dX * buttonList.size * 200 / itemView.width
                } else {
                    maxDX = dX
                    itemView.alpha = 1 - abs(dX) / itemView.width
                }
                drawButtons(c, itemView, buttonList, position, maxDX)
            }
        }

        // Moves the row by maxDX rather than dX, so its edge lines up with the drawn buttons.
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            maxDX,
            dY,
            actionState,
            isCurrentlyActive
        )

        // Handles a keepOpen press from the touch listener, using the direction stored by the last
        // swipe.
        if (pendingClose) {
            applySwipeAction(swipeDirection, viewHolder)
        }

        // Once an open SHOW_BUTTON row has animated back to translation 0, its buttons and caches
        // are dropped, and clickCount and swipeDirection are reset so the next swipe starts fresh.
        if (buttonsType == SwipeType.SHOW_BUTTON && swipedPosition > -1 && itemView.translationX == 0f) {
            underlayButtons.clear()
            baseRightButtons.remove(position)
            baseLeftButtons.remove(position)
            clickCount = 0
            swipeDirection = -1
        }
    }

    /**
     * Returns a share of the given velocity: 1000 becomes 250 for SHOW_BUTTON or 400 for
     * CALL_ACTION.
     */
    fun getSwipeVelocityScale(defaultVelocity: Float): Float {
        return when (swipeType) {
            SwipeType.SHOW_BUTTON -> defaultVelocity * 0.25f
            SwipeType.CALL_ACTION -> defaultVelocity * 0.4f
        }
    }

    /** Dragging is disabled. */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /** A completed swipe opens the row's buttons (or runs the action, for CALL_ACTION). */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = applySwipeAction(direction, viewHolder)

    /**
     * Starts at the value chosen from swipeType. After a SHOW_BUTTON swipe it is half the open
     * buttons' width over the row width; two buttons on a 1080 px row give 0.5*400/1080, about
     * 0.185.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return swipeThreshold
    }

    /**
     * Multiplies the given escape velocity by 5 for both swipe types.
     */
    fun getSwipeEscapeScale(defaultEscapeVel: Float): Float {
        return when (swipeType) {
            SwipeType.CALL_ACTION -> defaultEscapeVel * 5f
            SwipeType.SHOW_BUTTON -> defaultEscapeVel * 5f
        }
    }

    /**
     * SHOW_BUTTON: queues the previously open row for a redraw, adopts this row's buttons and
     * clears both maps. CALL_ACTION: fires the last button of the swiped row's cached list and
     * clears both maps.
     */
    fun applySwipeAction(direction: Int, viewHolder: RecyclerView.ViewHolder) {
        // Uses layoutPosition, while onChildDraw keyed the caches by adapterPosition; the two
        // agree while no adapter update is pending.
        val position = viewHolder.layoutPosition

        when (swipeType) {
            SwipeType.SHOW_BUTTON -> {
                swipeDirection = direction
                // Swiping a different row queues the previously open one so it gets rebound. That
                // value may be -1, which removePendingItems skips.
                if (swipedPosition != position) {
                    if (!pendingRemovals.contains(swipedPosition)) {
                        pendingRemovals.add(swipedPosition)
                    }
                }
                swipedPosition = position
                if (leftButtons.containsKey(position)) {
                    underlayButtons = leftButtons.get(swipedPosition) ?: underlayButtons
                } else if (rightButtons.containsKey(position)) {
                    underlayButtons = rightButtons.get(swipedPosition) ?: underlayButtons
                } else {
                    underlayButtons.clear()
                }
                rightButtons.clear()
                leftButtons.clear()
                // A fraction of the row's width: half the width of the open buttons.
                swipeThreshold = 0.5f * underlayButtons.size * 200 / viewHolder.itemView.width
                removePendingItems()
                // Feeds a synthetic cancel event through the RecyclerView's touch handling so the
                // swipe gesture in progress ends.
                recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
            }
            SwipeType.CALL_ACTION -> {
                // No tap is involved here, so the button's listener gets a null view holder.
                if (leftButtons.containsKey(position)) {
                    // The swiped row's list; it must be non-empty or last() throws.
                    leftButtons.getValue(position).last().clickListener.onClick(position, null)
                } else if (rightButtons.containsKey(position)) {
                    rightButtons.getValue(position).last().clickListener.onClick(position, null)
                }
                rightButtons.clear()
                leftButtons.clear()
                recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
            }
        }

        // Cleared for both types, so onChildDraw replays applySwipeAction at most once per
        // keepOpen press.
        pendingClose = false
    }

    // Redraws the queued rows and forgets their cached buttons
    @Synchronized
    fun removePendingItems() {
        // Drains the whole queue. Entries of -1 are discarded; each valid position is rebound
        // through notifyItemChanged and removed from both caches.
        while (pendingRemovals.isNotEmpty()) {
            val removePosition = pendingRemovals.poll()
            if (removePosition != null && removePosition > -1) {
                recyclerView.adapter?.notifyItemChanged(removePosition)
                leftButtons.remove(removePosition)
                rightButtons.remove(removePosition)
            }
        }
    }

    /**
     * Put the list under the current clickCount key. startButtons show at the row's start (its
     * left, or its right when Utils.isRtlLanguage() is true), revealed by a swipe toward its end;
     * endButtons show at its end.
     */
    abstract fun fillButtons(
        viewHolder: RecyclerView.ViewHolder,
        startButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>,
        endButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>
    )

}
