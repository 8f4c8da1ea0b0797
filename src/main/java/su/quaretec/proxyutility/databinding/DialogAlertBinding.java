/*
 * Resolves the title and content text views, the positive button and the close image by id in the
 * private constructor, so each final field is set once. The constructor is private, so instances
 * come only from bind. bind does no inflation and only casts a root that the caller inflated
 * elsewhere.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the default alert (dialog_alert): title, message, OK and close.
 */
public final class DialogAlertBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView tvTitle;

  public final TextView tvContent;

  public final Button btnPositive;

  public final ImageView btnClose;

  private DialogAlertBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.tvTitle = RequiredViews.find(rootView, R.id.tv_title);
    this.tvContent = RequiredViews.find(rootView, R.id.tv_content);
    this.btnPositive = RequiredViews.find(rootView, R.id.btn_positive);
    this.btnClose = RequiredViews.find(rootView, R.id.btn_close);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * A root that is not a LinearLayout fails this cast before any lookup runs.
   */
  public static DialogAlertBinding bind(View rootView) {
    return new DialogAlertBinding((LinearLayout) rootView);
  }
}
