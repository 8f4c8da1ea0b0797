package su.quaretec.proxyutility.feature.stories

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * One bar segment per story. The current segment fills in [STORY_DURATION_MS], then the listener is
 * asked for the next story, or told that the last one is complete.
 */
class StoryProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface Listener {
        fun onPrevious()
        fun onNext()
        fun onComplete()
    }

    var storyCount = 0
    var firstUnwatchedIndex = 0
    var isForceOpen = false
    var listener: Listener? = null

    var currentStory = 0
        private set
    private var cancelled = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = STORY_DURATION_MS
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (cancelled) return
                // Posted: the next story restarts this animator, which must not happen inside its own end.
                post { if (currentStory < storyCount - 1) listener?.onNext() else listener?.onComplete() }
            }
        })
    }

    /** Starts the bar: a forced open shows every story from the first, otherwise the first unwatched one. */
    fun launch() {
        val start = if (isForceOpen) 0 else firstUnwatchedIndex
        repeat(start) { listener?.onNext() }
        setCurrentStory(start)
    }

    fun setCurrentStory(index: Int) {
        currentStory = index
        animator.cancel()
        cancelled = false
        animator.start()
    }

    fun pause() = animator.pause()

    fun resume() = animator.resume()

    override fun onDraw(canvas: Canvas) {
        if (storyCount == 0) return
        val gap = resources.displayMetrics.density * 4
        val width = (width - gap * (storyCount - 1)) / storyCount
        for (i in 0 until storyCount) {
            val left = i * (width + gap)
            paint.color = Color.argb(0x66, 0xFF, 0xFF, 0xFF)
            canvas.drawRect(left, 0f, left + width, height.toFloat(), paint)
            val filled = when {
                i < currentStory -> 1f
                i == currentStory -> animator.animatedValue as Float
                else -> 0f
            }
            paint.color = Color.WHITE
            canvas.drawRect(left, 0f, left + width * filled, height.toFloat(), paint)
        }
    }

    companion object {
        const val STORY_DURATION_MS = 5000L
    }
}
