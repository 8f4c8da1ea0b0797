/*
 * Renders one story page. It reads the RemoteMessageEntity passed under the "story" argument and
 * shows the title and body of dataLocale.currentItem as HTML. It pads the content block clear of
 * the system bars and loads the story image asynchronously. The binding is reassigned on every
 * onCreateView, and image load failures are swallowed without failing the page.
 */
package su.quaretec.proxyutility.feature.stories

import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import coil3.load
import coil3.request.crossfade

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers

import su.quaretec.proxyutility.databinding.FragmentStoryPageBinding
import su.quaretec.proxyutility.extension.fromHtmlCompat
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity
import su.quaretec.proxyutility.ui.BaseActivity

internal class StoryPageFragment : Fragment() {

    private lateinit var binding: FragmentStoryPageBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStoryPageBinding.inflate(inflater)

        val arguments = arguments
        // Missing arguments or a missing "story" entry throw IllegalArgumentException here, so the
        // page must be created with that argument.
        val currentStory = requireNotNull(
            if (arguments != null) {
                // The class-checked getParcelable overload exists only from API 33; older releases
                // fall back to the deprecated unchecked one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments.getParcelable("story", RemoteMessageEntity::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments.getParcelable<RemoteMessageEntity>("story")
                }
            } else {
                null
            }
        )
        val currentItem = currentStory.dataLocale.currentItem
        val statusBarHeight = (requireActivity() as BaseActivity).statusBarHeight
        val navBarHeight = (requireActivity() as BaseActivity).navigationBarHeight
        // 48dp in pixels, for example 144 px at density 3.0, added on top of each system bar
        // inset.
        val additionalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()

        // Centers the content in the parent while the top and bottom margins keep it clear of the
        // status and navigation bars plus the extra 48dp.
        binding.contentLayout.layoutParams = RelativeLayout.LayoutParams(binding.contentLayout.layoutParams).apply {
            width = RelativeLayout.LayoutParams.MATCH_PARENT
            height = RelativeLayout.LayoutParams.WRAP_CONTENT
            topMargin = statusBarHeight + additionalHeight
            bottomMargin = navBarHeight + additionalHeight
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }

        // A null title is shown as empty text rather than failing.
        binding.titleSwitcher.setText((currentItem.title ?: "").fromHtmlCompat())
        binding.bodySwitcher.setText(currentItem.body.fromHtmlCompat())

        // Runs in the fragment's lifecycleScope, so destroying the fragment cancels the wait for
        // the image.
        lifecycleScope.launchSafely(Dispatchers.Main) {
            try {
                binding.storyImage.load(currentStory.image) {
                    crossfade(true)
                }.job.join()
            } catch (e: Throwable) {
                // Cancellation is propagated, image loading failures are ignored
                if (e is InterruptedException || e is CancellationException) {
                    // On the JVM this is the same CancellationException class that coroutines use,
                    // so lifecycle cancellation propagates instead of being swallowed.
                    throw e
                }
            }
        }

        return binding.root
    }

    companion object
}
