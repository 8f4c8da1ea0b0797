/*
 * Gives typed access to the share dialog's six child views under a FrameLayout root. There is no
 * inflate method: callers inflate the layout themselves and pass its root to bind, which casts it
 * and hands it to the private constructor.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the share result dialog: the QR part (image, close, share) or the result text.
 */
public final class FragmentDialogSubscriptionShareBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final LinearLayout dialogShareQrMain;

  public final ImageView dialogShareQrContent;

  public final Button dialogStateClose;

  public final Button dialogStateShare;

  public final LinearLayout dialogState;

  public final TextView dialogStateText;

  /**
   * Looks the views up in field order through RequiredViews.find; the first id missing from the
   * layout throws with its resource name, and no binding is returned.
   */
  private FragmentDialogSubscriptionShareBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.dialogShareQrMain = RequiredViews.find(rootView, R.id.dialog_share_qr_main);
    this.dialogShareQrContent = RequiredViews.find(rootView, R.id.dialog_share_qr_content);
    this.dialogStateClose = RequiredViews.find(rootView, R.id.dialog_state_close);
    this.dialogStateShare = RequiredViews.find(rootView, R.id.dialog_state_share);
    this.dialogState = RequiredViews.find(rootView, R.id.dialog_state);
    this.dialogStateText = RequiredViews.find(rootView, R.id.dialog_state_text);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentDialogSubscriptionShareBinding bind(View rootView) {
    // The cast fails with a ClassCastException for a root of any other type.
    return new FragmentDialogSubscriptionShareBinding((FrameLayout) rootView);
  }
}
