/*
 * Tracks the currently resumed activity through application lifecycle callbacks; value returns it,
 * or null once that activity stops.
 */
package su.quaretec.proxyutility.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    private var resumedActivity: Activity? = null
    val value: Activity? get() = resumedActivity

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {
        // Only the stored activity clears it, so if B resumes before A stops, A's stop leaves B in
        // place.
        if (activity == resumedActivity) {
            resumedActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
