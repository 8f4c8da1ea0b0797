/*
 * Holds the about screen's views as public fields so the screen code can reach them directly. The
 * constructor just stores the references it is handed, so the caller looks each view up and passes
 * them in declaration order. Nothing here checks them for null, and getRoot returns the scroll
 * view given as the root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the about screen (activity_about); AboutActivity looks the views up.
 */
public final class ActivityAboutBinding implements ViewBinding {
  public final ScrollView rootView;

  public final ConstraintLayout layoutAboutEmail;

  public final ConstraintLayout layoutAboutPolicy;

  public final ConstraintLayout layoutAboutTelegram;

  public final ConstraintLayout layoutAboutTerms;

  public final TextView tvAboutAppVersion;

  public final TextView tvAboutEmailText;

  public final TextView tvXrayVersion;

  /**
   * The four ConstraintLayout and three TextView parameters share types, so swapping two of them
   * still compiles but wires the wrong view.
   */
  public ActivityAboutBinding(ScrollView rootView, ConstraintLayout layoutAboutEmail,
      ConstraintLayout layoutAboutPolicy, ConstraintLayout layoutAboutTelegram,
      ConstraintLayout layoutAboutTerms, TextView tvAboutAppVersion, TextView tvAboutEmailText,
      TextView tvXrayVersion) {
    this.rootView = rootView;
    this.layoutAboutEmail = layoutAboutEmail;
    this.layoutAboutPolicy = layoutAboutPolicy;
    this.layoutAboutTelegram = layoutAboutTelegram;
    this.layoutAboutTerms = layoutAboutTerms;
    this.tvAboutAppVersion = tvAboutAppVersion;
    this.tvAboutEmailText = tvAboutEmailText;
    this.tvXrayVersion = tvXrayVersion;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }
}
