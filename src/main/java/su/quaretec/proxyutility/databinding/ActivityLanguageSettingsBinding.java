/*
 * Binds the language screen: inflate builds the layout, bind casts its root to LinearLayout, and
 * the private constructor fills the toolbar and list fields with RequiredViews.find by id under
 * that root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for the language screen (activity_language_settings).
 */
public final class ActivityLanguageSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final RecyclerView rvLanguage;

  private ActivityLanguageSettingsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.rvLanguage = RequiredViews.find(rootView, R.id.rv_language);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static ActivityLanguageSettingsBinding inflate(LayoutInflater inflater) {
    // A null parent with attach false returns the new root detached, so the caller must attach it.
    return bind(inflater.inflate(R.layout.activity_language_settings, null, false));
  }

  public static ActivityLanguageSettingsBinding bind(View rootView) {
    // A root that is not a LinearLayout throws ClassCastException here.
    return new ActivityLanguageSettingsBinding((LinearLayout) rootView);
  }
}
