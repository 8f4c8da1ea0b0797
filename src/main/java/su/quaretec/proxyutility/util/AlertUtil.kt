/*
 * Turns alert broadcasts into non-cancelable DialogAlert dialogs over the BaseActivity held in
 * activity. mMsgReceiver reacts only to intents whose "key" extra is 122. It reads the "content"
 * extra and shows either a dialog built from JSON AlertMessageData or a plain message dialog.
 * Nothing is shown while activity is null or alertsEnabled is false.
 */
package su.quaretec.proxyutility.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import su.quaretec.proxyutility.dto.AlertMessageData
import su.quaretec.proxyutility.ui.BaseActivity
import su.quaretec.proxyutility.ui.DialogAlert

class AlertUtil {

    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives null and a missing key gives 0, and both fall to the empty else
            // branch.
            when (intent?.getIntExtra("key", 0)) {

                // alert message broadcast
                122 -> {
                    val content = intent?.getStringExtra("content")
                    // Messages arriving while alertsEnabled is false are dropped, not queued.
                    if (content.isNullOrEmpty() || !alertsEnabled) {
                        return
                    }

                    // "data:" prefixed content carries a JSON AlertMessageData, anything else is plain text
                    if (content.startsWith("data:")) {
                        val gson = Gson()
                        // Skips the five characters of "data:"; the rest must be AlertMessageData
                        // JSON.
                        val json = content.substring(5)
                        val result = gson.fromJson(
                            json,
                            object : TypeToken<AlertMessageData>() {}
                        )

                        // A null parse result, as from an empty string after the prefix, shows
                        // nothing.
                        if (result != null) {
                            activity?.let {
                                DialogAlert.show(
                                    activity = it,
                                    cancelable = false,
                                    title = result.title,
                                    message = result.message,
                                    positiveText = result.positiveText,
                                    contentLayout = result.type.layoutRes,
                                )
                            }
                        }
                    } else {
                        // Plain text becomes the dialog message, with an empty positive callback.
                        activity?.let {
                            DialogAlert.show(
                                activity = it,
                                cancelable = false,
                                message = content,
                                positiveCallback = {},
                            )
                        }
                    }
                }

                else -> {}
            }
        }
    }
    private var alertsEnabled: Boolean = true

    /**
     * Must be set by the owner for any dialog to appear; messages arriving while it is null are
     * lost, not held back.
     */
    var activity: BaseActivity? = null

    companion object
}
