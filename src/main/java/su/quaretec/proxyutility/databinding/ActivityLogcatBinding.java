/*
 * Holds the log screen's progress bar, scroll view and text view for direct access; the
 * constructor only stores what the caller passes, in declaration order, and getRoot hands back the
 * RelativeLayout root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the log screen (activity_logcat); LogcatActivity looks the views up.
 */
public final class ActivityLogcatBinding implements ViewBinding {
  public final RelativeLayout rootView;

  public final ProgressBar pbWaiting;

  public final ScrollView svLogcat;

  public final TextView tvLogcat;

  /**
   * Stores the references as given, without any checks.
   */
  public ActivityLogcatBinding(RelativeLayout rootView, ProgressBar pbWaiting, ScrollView svLogcat,
      TextView tvLogcat) {
    this.rootView = rootView;
    this.pbWaiting = pbWaiting;
    this.svLogcat = svLogcat;
    this.tvLogcat = tvLogcat;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }
}
