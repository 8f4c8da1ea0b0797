/*
 * Shows a progress dialog for subscription updates: it spins while updating and switches to a
 * cross with an error message for failure states. Companion calls run on a shared main-thread
 * scope. withActiveDialog either reuses the fragment found under TAG once it is resumed, or
 * creates and shows a new one at once, and then applies the requested state. showState skips a
 * state equal to the last one drawn. onDismiss clears that record so a reopened dialog draws
 * again.
 */
package su.quaretec.proxyutility.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.withResumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.ui.widget.DialogFragment

/**
 * initialState is drawn from onCreateDialog, before any companion callback runs.
 */
class DialogSubscriptionUpdateProgress(
    private val initialState: State = State.UPDATING
) : DialogFragment(R.layout.fragment_dialog_subscription_update_progress, Gravity.CENTER, R.style.WrapContentDialog, false) {

    /**
     * Null means nothing is drawn yet. It is set before any view work, so a repeated call returns
     * early.
     */
    @Volatile
    private var currentState: State? = null

    enum class State {
        UPDATING,
        ERROR_TIME_OUT,
        ERROR_CONNECTION,
        ERROR_PARSING,
        ERROR_CERTIFICATE,
        ERROR_RESTRICTED
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            attributes = attributes.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        // Needs the content view already present, since showState calls requireContentView.
        showState(initialState)
        return dialog
    }

    fun showState(state: State) {
        // For example, two showUpdating calls in a row leave the second returning here, so the
        // rotation is not restarted.
        if (currentState == state) return
        currentState = state

        val content = requireContentView()

        val progressImage = content.findViewById<ImageView>(R.id.dialog_progress_image)
        val progressText = content.findViewById<TextView>(R.id.dialog_progress_text)

        when (state) {
            State.UPDATING -> {
                dialog?.setCancelable(false)
                dialog?.setCanceledOnTouchOutside(false)

                // Spins the image one full turn around its centre every 2 s, repeating until it is
                // cleared.
                val rotate = RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    interpolator = LinearInterpolator()
                    duration = 2_000L
                    repeatCount = Animation.INFINITE
                }

                progressImage.setImageResource(R.drawable.ic_progress_circle)
                progressImage.startAnimation(rotate)
            }

            else -> {
                dialog?.setCancelable(true)
                dialog?.setCanceledOnTouchOutside(true)

                // Stops the spin before the image changes, so the cross is not left rotating.
                progressImage.animation?.cancel()
                progressImage.clearAnimation()

                // Error states make the dialog cancelable so the user can close it.
                progressImage.setImageResource(R.drawable.ic_failed_cross)
            }
        }

        // If the fragment has no context, getString is skipped and the text is set to null.
        progressText.text = context?.getString(
            when (state) {
                State.UPDATING -> R.string.dialog_subscription_update_msg_update
                State.ERROR_TIME_OUT -> R.string.dialog_subscription_update_msg_time_out
                State.ERROR_CONNECTION -> R.string.dialog_subscription_update_msg_connection_error
                State.ERROR_PARSING -> R.string.dialog_subscription_update_msg_parsing_error
                State.ERROR_CERTIFICATE -> R.string.dialog_subscription_update_msg_certificate
                State.ERROR_RESTRICTED -> R.string.dialog_subscription_update_msg_restricted_access
            }
        )
    }

    /**
     * Clearing the state lets a later show draw again, even for the same state.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        currentState = null
    }

    companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope for later calls. Nothing
         * here cancels the scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        private suspend fun withActiveDialog(
            manager: FragmentManager,
            callback: (DialogSubscriptionUpdateProgress) -> Unit,
            initialState: State
        ) {
            // as? treats a different fragment type under TAG as absent.
            val fragment =
                manager.findFragmentByTag(DialogSubscriptionUpdateProgress.TAG)
                        as? DialogSubscriptionUpdateProgress

            if (fragment != null) {
                // Suspends until the existing fragment's lifecycle reaches resumed, then applies
                // the callback on the main thread.
                fragment.withResumed {
                    callback(fragment)
                }
            } else {
                // showNow commits at once, so a later findFragmentByTag sees this fragment. The
                // callback then passes the same state that onCreateDialog already drew, and that
                // call returns early.
                DialogSubscriptionUpdateProgress(initialState).apply {
                    showNow(manager, TAG)
                }.also(callback)
            }
        }

        /**
         * Behaves the same as showWithState with UPDATING.
         */
        fun showUpdating(manager: FragmentManager) {
            scope.launchSafely(
                Dispatchers.Main,
                function = {
                    withActiveDialog(
                        manager = manager,
                        callback = { it.showState(State.UPDATING) },
                        initialState = State.UPDATING
                    )
                }
            )
        }

        fun showWithState(manager: FragmentManager, state: State) {
            scope.launchSafely(
                Dispatchers.Main,
                function = {
                    withActiveDialog(
                        manager = manager,
                        callback = { it.showState(state) },
                        initialState = state
                    )
                }
            )
        }

        /** Queued on the same scope as the shows, so it closes the dialog a show before it opened. */
        fun dismiss(manager: FragmentManager) {
            // If no fragment of this type is found under TAG, nothing happens.
            scope.launchSafely(Dispatchers.Main) {
                (manager.findFragmentByTag(TAG) as? DialogSubscriptionUpdateProgress)?.dismissNow()
            }
        }

        /**
         * Used both to add the fragment and to find it again in the companion calls.
         */
        const val TAG = "DialogSubscriptionUpdateProgress"
    }
}
