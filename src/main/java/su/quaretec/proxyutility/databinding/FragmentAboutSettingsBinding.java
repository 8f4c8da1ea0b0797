/*
 * Binds the about section of the settings screen. inflate passes fragment_about_settings with the
 * caller's parent and attach flag to RequiredViews.inflate, and bind casts the root to
 * LinearLayout. The private constructor then finds the about, FAQ and URL schemes rows by id under
 * that root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for the about part of the settings screen (fragment_about_settings).
 */
public final class FragmentAboutSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ConstraintLayout clAbout;

  public final ConstraintLayout clFaq;

  public final ConstraintLayout clUrlSchemes;

  private FragmentAboutSettingsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.clAbout = RequiredViews.find(rootView, R.id.cl_about);
    this.clFaq = RequiredViews.find(rootView, R.id.cl_faq);
    this.clUrlSchemes = RequiredViews.find(rootView, R.id.cl_url_schemes);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentAboutSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.fragment_about_settings, parent, attachToParent));
  }

  public static FragmentAboutSettingsBinding bind(View rootView) {
    // Throws ClassCastException when the root is not a LinearLayout, before any row is looked up.
    return new FragmentAboutSettingsBinding((LinearLayout) rootView);
  }
}
