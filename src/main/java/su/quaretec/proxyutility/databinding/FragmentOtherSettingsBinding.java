/*
 * Gives typed access to the other-settings screen's views under a LinearLayout root, including a
 * nested binding for the included update layout. bind casts the given root, and the private
 * constructor resolves each view by id.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for the other settings (fragment_other_settings): update rows, statistics, logs, reset.
 */
public final class FragmentOtherSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final UpdateLayoutBinding updateLayout;

  public final ConstraintLayout clStatistic;

  public final ConstraintLayout clLogs;

  public final ConstraintLayout clReset;

  private FragmentOtherSettingsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // The included view is found by id first, so a missing include fails in RequiredViews.find
    // before UpdateLayoutBinding.bind sees it.
    this.updateLayout = UpdateLayoutBinding.bind(RequiredViews.find(rootView, R.id.update_layout));
    this.clStatistic = RequiredViews.find(rootView, R.id.cl_statistic);
    this.clLogs = RequiredViews.find(rootView, R.id.cl_logs);
    this.clReset = RequiredViews.find(rootView, R.id.cl_reset);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentOtherSettingsBinding bind(View rootView) {
    return new FragmentOtherSettingsBinding((LinearLayout) rootView);
  }
}
