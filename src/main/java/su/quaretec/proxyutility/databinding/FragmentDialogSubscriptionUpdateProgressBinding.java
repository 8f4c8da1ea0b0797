/*
 * Wraps an already inflated progress dialog layout, looking up its image and text views once
 * through RequiredViews.find when bind is called.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the subscription update progress dialog: icon and message.
 */
public final class FragmentDialogSubscriptionUpdateProgressBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView dialogProgressImage;

  public final TextView dialogProgressText;

  /**
   * Private, so bind is the only entry point.
   */
  private FragmentDialogSubscriptionUpdateProgressBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.dialogProgressImage = RequiredViews.find(rootView, R.id.dialog_progress_image);
    this.dialogProgressText = RequiredViews.find(rootView, R.id.dialog_progress_text);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * The root must be a LinearLayout, or the cast throws ClassCastException. Nothing is inflated
   * here.
   */
  public static FragmentDialogSubscriptionUpdateProgressBinding bind(View rootView) {
    return new FragmentDialogSubscriptionUpdateProgressBinding((LinearLayout) rootView);
  }
}
