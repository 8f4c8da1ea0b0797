/*
 * Checks D-pad handling of the config group actions dialog's layout on a TV. The layout is
 * inflated into a bare activity whose UI mode is set to television. A
 * ConfigGroupActionsDPadFocusManager subclass is attached through refreshFocus, and key events are
 * then dispatched straight to the action views. Actions are hidden only after that setup, so the
 * tests show that up and down skip invisible actions when the key arrives, and that back is
 * consumed and routed to onBack.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogConfigGroupActionsBinding
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus

@RunWith(RobolectricTestRunner::class)
class ConfigGroupActionsDPadFocusManagerTest {

    /**
     * Sends a key-down event only; the returned Boolean says whether some view or listener
     * consumed it, which the back-key assertion relies on.
     */
    private fun press(view: View, keyCode: Int) =
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /** The actions dialog's layout, shown by an activity on a TV. */
    private fun actions(): FragmentDialogConfigGroupActionsBinding {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The TV mode is set before the manager is created, and the focusable-in-touch-mode check
        // below depends on it.
        shadowOf(activity.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val binding = FragmentDialogConfigGroupActionsBinding.bind(
            activity.layoutInflater.inflate(R.layout.fragment_dialog_config_group_actions, null)
        )
        activity.setContentView(binding.root)
        return binding
    }

    @Test
    fun dpadWalksTheActionsAndSkipsHiddenOnes() {
        val binding = actions()
        var backs = 0
        // The anonymous subclass counts onBack calls. The instance is never stored, so it acts
        // only through what refreshFocus leaves on the views.
        object : ConfigGroupActionsDPadFocusManager(binding) {
            override fun onBack() {
                backs++
            }
        }.refreshFocus()
        // This is hidden after refreshFocus, so the walk from second to fourth shows hidden
        // actions are skipped at key time, not just at setup.
        binding.thirdAction.isVisible = false
        // A TV makes the actions focusable even in touch mode.
        assertTrue(binding.fifthAction.isFocusableInTouchMode)

        assertTrue(binding.firstAction.requestFocus())
        press(binding.firstAction, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(binding.secondAction.isFocused)
        press(binding.secondAction, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(binding.fourthAction.isFocused)
        press(binding.fourthAction, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(binding.secondAction.isFocused)
        // Left is not taken, so the fallback keeps focus on the action.
        press(binding.secondAction, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(binding.secondAction.isFocused)
        // Back must be consumed (press returns true) and reach onBack exactly once.
        assertTrue(press(binding.secondAction, KeyEvent.KEYCODE_BACK))
        assertEquals(1, backs)
    }

    @Test
    fun downFromTheFirstActionSkipsAHiddenSecond() {
        val binding = actions()
        object : ConfigGroupActionsDPadFocusManager(binding) {
            override fun onBack() {}
        }.refreshFocus()
        binding.secondAction.isVisible = false

        assertTrue(binding.firstAction.requestFocus())
        press(binding.firstAction, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(binding.thirdAction.isFocused)
    }
}
