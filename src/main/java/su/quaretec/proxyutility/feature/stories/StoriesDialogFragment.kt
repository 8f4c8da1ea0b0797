/*
 * Shows a list of stories, passed in the fragment arguments, as a full-screen dialog with a
 * ViewPager2 of story pages, a progress bar and a close button. The "force" flag and the story
 * list go into StoriesViewModel state at creation, and two collectors feed that state back into
 * the binding and the button text. The progress view and the pager steer each other: its listener
 * moves the pager, and each page change sets its current story and reports the page to the view
 * model. In forced mode, tap navigation and the cube transition are skipped, and running out of
 * stories does not close the dialog.
 */
package su.quaretec.proxyutility.feature.stories

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogStoriesBinding
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.update
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity
import su.quaretec.proxyutility.ui.BaseActivity
import kotlin.math.sqrt

class StoriesDialogFragment : DialogFragment() {

    private lateinit var binding: FragmentDialogStoriesBinding

    private val viewModel: StoriesViewModel by viewModels()

    /**
     * Where the current touch began, set on ACTION_DOWN and read on ACTION_UP to tell a tap from a
     * drag.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was created without arguments, so callers must
        // always pass a bundle.
        viewModel.mutableState.update { it.copy(isForceOpen = requireArguments().getBoolean("force")) }
        val stories = BundleCompat.getParcelableArrayList(requireArguments(), "stories", RemoteMessageEntity::class.java)
        // A missing "stories" list becomes an empty list, so the adapter and progress view get
        // zero items instead of null.
        viewModel.mutableState.update { it.copy(stories = stories.orEmpty().toPersistentList()) }
        // The view model outlives a configuration change, so the countdown is started only on
        // first creation and is not restarted on recreation.
        if (savedInstanceState == null) viewModel.startCloseCountdown()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDialogStoriesBinding.inflate(inflater)
        val pager = binding.storiesPager
        pager.isUserInputEnabled = false

        // Disable tap navigation on forced open
        if (!viewModel.state.value.isForceOpen) {
            // Holding a finger down pauses the progress, and lifting or cancelling resumes it.
            // Returning true keeps the view from handling the event itself, so a tap clicks once.
            binding.leftTapArea.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchStartX = event.x
                        touchStartY = event.y
                        binding.progressView.pause()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        binding.progressView.resume()
                    }
                    MotionEvent.ACTION_UP -> {
                        binding.progressView.resume()
                        val dx = touchStartX - event.x
                        val dy = touchStartY - event.y
                        // A finger that moved 6 px across and 8 px down lands at a distance of
                        // exactly 10, which is not below 10, so no click fires.
                        if (sqrt(dx * dx + dy * dy) < 10) {
                            v.performClick()
                        }
                    }
                }
                true
            }
            binding.leftTapArea.setOnClickListener {
                // ViewPager2 clamps the target index to the adapter range, so tapping left on the
                // first page leaves it there.
                pager.setCurrentItem(pager.currentItem - 1, true)
            }
            binding.rightTapArea.setOnClickListener {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }
        }

        lifecycleScope.launchSafely(Dispatchers.Main) {
            // Collection stops when the fragment drops below STARTED and restarts with the latest
            // state when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collectLatest {
                    binding.state = it
                }
            }
        }
        lifecycleScope.launchSafely(Dispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.map { it.secondsUntilCloseEnable }.collectLatest {
                    // With 3 seconds left the button shows the countdown string formatted with 3,
                    // and at 0 it shows the plain close label.
                    binding.actionButton.text = if (it == 0) {
                        getString(R.string.close)
                    } else {
                        getString(R.string.stories_close_in_seconds, it)
                    }
                }
            }
        }

        // Adjust margins for status and navigation bars
        val topPadding = (requireActivity() as BaseActivity).topInset
        // The casts throw unless the host activity is a BaseActivity.
        val bottomPadding = (requireActivity() as BaseActivity).bottomInset
        val dp16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)
        val dp8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
        binding.progressView.apply {
            // The existing params are copied so the layout's constraints stay, and only the
            // margins are replaced.
            layoutParams = ConstraintLayout.LayoutParams(layoutParams).apply {
                topMargin = topPadding + dp16.toInt()
                marginStart = dp8.toInt()
                marginEnd = dp8.toInt()
            }
            // INVISIBLE rather than GONE keeps the bar's space, so views placed against it stay
            // where they are.
            this.visibility = if (viewModel.state.value.isForceOpen) View.INVISIBLE else View.VISIBLE
        }

        val dp20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
        binding.actionButton.apply {
            layoutParams = ConstraintLayout.LayoutParams(layoutParams).apply {
                bottomMargin = bottomPadding + dp20.toInt()
            }
        }

        // Adapter setup
        val adapter = StoryAdapter(viewModel.state.value.stories, this)
        // The adapter gets the stories as they are now; a later change to state.stories does not
        // reach it.
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.progressView.setCurrentStory(position)
                viewModel.watchMessage(position)
            }
        })

        // Setup progress view
        binding.progressView.apply {
            storyCount = viewModel.state.value.stories.size
            firstUnwatchedIndex = viewModel.state.value.firstUnwatchedIndex
            isForceOpen = viewModel.state.value.isForceOpen
            listener = object : StoryProgressView.Listener {
                override fun onPrevious() {
                    pager.setCurrentItem(pager.currentItem - 1, true)
                }

                override fun onNext() {
                    pager.setCurrentItem(pager.currentItem + 1, true)
                }

                // Fired once the progress has gone past the last story.
                override fun onComplete() {
                    if (!viewModel.state.value.isForceOpen) {
                        // The state-loss variant does not throw if this runs after the fragment's
                        // state was saved.
                        dismissAllowingStateLoss()
                    }
                }

            }
            launch()
        }

        if (!viewModel.state.value.isForceOpen) {
            // Cube-like transition between stories
            pager.setPageTransformer { page, position ->
                page.pivotX = if (position < 0f) page.width.toFloat() else 0f
                page.pivotY = page.height / 2f
                page.rotationY = 45f * position
            }
        }
        binding.actionButton.setOnClickListener {
            dismissAllowingStateLoss()
        }
        (requireDialog() as ComponentDialog).onBackPressedDispatcher.addCallback(this) {
            // Back does nothing while the countdown is above zero.
            if (viewModel.state.value.secondsUntilCloseEnable != 0) return@addCallback
            dismissAllowingStateLoss()
        }

        return binding.root
    }

    /**
     * Stops the bar while the dialog is not in the foreground, so a story is not used up in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        binding.progressView.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.progressView.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The window is stretched to the full screen once the view exists; the dialog may be null
        // if the fragment is not shown as a dialog.
        dialog?.window?.let {
            val params = WindowManager.LayoutParams()
            params.copyFrom(it.attributes)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = params
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain dialog: an AlertDialog would put its own layout over the view set from onCreateView.
        return ComponentDialog(requireContext(), R.style.AppThemeDialogFull)
    }

    /**
     * Builds one StoryPageFragment per story, with that story under the "story" argument key;
     * FragmentStateAdapter keeps and restores the page fragments itself.
     */
    private class StoryAdapter(
        private val stories: PersistentList<RemoteMessageEntity>,
        fragment: Fragment,
    ) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int = stories.size

        override fun createFragment(position: Int): StoryPageFragment {
            val story = stories[position]
            return StoryPageFragment().apply {
                arguments = bundleOf(
                    "story" to story,
                )
            }
        }
    }

    companion object

}
