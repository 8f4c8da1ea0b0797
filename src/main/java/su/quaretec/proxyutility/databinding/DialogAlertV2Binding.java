/*
 * Resolves the title and content text views and the positive and negative buttons of a supplied
 * LinearLayout root in the private constructor, so each final field is set once and never
 * reassigned. Instances come only from bind. bind takes a view that was already inflated, and this
 * class has no inflate method.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the two-button alert (dialog_alert_v2): title, message, OK and Cancel.
 */
public final class DialogAlertV2Binding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView tvTitle;

  public final TextView tvContent;

  public final Button btnPositive;

  public final Button btnNegative;

  private DialogAlertV2Binding(LinearLayout rootView) {
    this.rootView = rootView;
    this.tvTitle = RequiredViews.find(rootView, R.id.tv_title);
    this.tvContent = RequiredViews.find(rootView, R.id.tv_content);
    this.btnPositive = RequiredViews.find(rootView, R.id.btn_positive);
    this.btnNegative = RequiredViews.find(rootView, R.id.btn_negative);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static DialogAlertV2Binding bind(View rootView) {
    return new DialogAlertV2Binding((LinearLayout) rootView);
  }
}
