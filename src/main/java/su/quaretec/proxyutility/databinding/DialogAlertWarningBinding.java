/*
 * Binds a supplied LinearLayout root to its title, its content and a single positive button, each
 * looked up by id in the private constructor and kept in a final field. Only bind creates
 * instances and it does no inflation, so the caller inflates the matching layout first and passes
 * its root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the warning alert (dialog_alert_warning): title, message and OK.
 */
public final class DialogAlertWarningBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView tvTitle;

  public final TextView tvContent;

  public final Button btnPositive;

  private DialogAlertWarningBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.tvTitle = RequiredViews.find(rootView, R.id.tv_title);
    this.tvContent = RequiredViews.find(rootView, R.id.tv_content);
    this.btnPositive = RequiredViews.find(rootView, R.id.btn_positive);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static DialogAlertWarningBinding bind(View rootView) {
    return new DialogAlertWarningBinding((LinearLayout) rootView);
  }
}
