/*
 * Holds typed references to the update rows, looked up once from a given root view so callers can
 * reach the beta switch and update-check row without repeated id lookups.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for the update rows (update_layout, included in fragment_other_settings): beta builds switch and update check.
 */
public final class UpdateLayoutBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ConstraintLayout clBetaVersionEnabled;

  public final SwitchCompat cscBetaVersionEnabled;

  public final ConstraintLayout clCheckUpdate;

  /**
   * Private, so instances come only through bind; each child is resolved by id under rootView at
   * construction.
   */
  private UpdateLayoutBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.clBetaVersionEnabled = RequiredViews.find(rootView, R.id.cl_beta_version_enabled);
    this.cscBetaVersionEnabled = RequiredViews.find(rootView, R.id.csc_beta_version_enabled);
    this.clCheckUpdate = RequiredViews.find(rootView, R.id.cl_check_update);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static UpdateLayoutBinding bind(View rootView) {
    // The cast throws ClassCastException when the passed view is not a LinearLayout.
    return new UpdateLayoutBinding((LinearLayout) rootView);
  }
}
