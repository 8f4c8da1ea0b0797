/*
 * Gives typed access to the UI settings screen's views under a LinearLayout root. bind casts the
 * root, and the private constructor finds each of the four views by id through RequiredViews.find.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

/**
 * View binding for the UI settings (fragment_ui_settings): night mode, language, UI settings.
 */
public final class FragmentUiSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final CustomSpinner spinnerUiMode;

  public final ConstraintLayout clUiModeNight;

  public final ConstraintLayout clLanguage;

  public final ConstraintLayout clUiSettings;

  private FragmentUiSettingsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // find takes its type from this field, so a view with this id that is not a CustomSpinner
    // fails here with a ClassCastException rather than a missing-view error.
    this.spinnerUiMode = RequiredViews.find(rootView, R.id.spinner_ui_mode);
    this.clUiModeNight = RequiredViews.find(rootView, R.id.cl_ui_mode_night);
    this.clLanguage = RequiredViews.find(rootView, R.id.cl_language);
    this.clUiSettings = RequiredViews.find(rootView, R.id.cl_ui_settings);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentUiSettingsBinding bind(View rootView) {
    return new FragmentUiSettingsBinding((LinearLayout) rootView);
  }
}
