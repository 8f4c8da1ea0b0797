/*
 * Gives typed access to a text prompt built on a LinearLayout root. It holds a title, a text
 * label, an editable field, a symbol indicator and three buttons: neutral, negative and positive.
 * The private constructor resolves all seven children by id in one pass and stores them in final
 * fields. bind is the only entry point; it casts the supplied root before any lookup, so a root of
 * another type fails at once.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the text prompt (dialog_input_custom).
 */
public final class DialogInputCustomBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView tvTitle;

  /**
   * Declared as AppCompatTextView, while tvTitle and tvSymbolsIndicator are plain TextView.
   */
  public final AppCompatTextView tvText;

  public final EditText etText;

  public final TextView tvSymbolsIndicator;

  public final Button btnNeutral;

  public final Button btnNegative;

  public final Button btnPositive;

  private DialogInputCustomBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.tvTitle = RequiredViews.find(rootView, R.id.tv_title);
    this.tvText = RequiredViews.find(rootView, R.id.tv_text);
    this.etText = RequiredViews.find(rootView, R.id.et_text);
    this.tvSymbolsIndicator = RequiredViews.find(rootView, R.id.tv_symbols_indicator);
    this.btnNeutral = RequiredViews.find(rootView, R.id.btn_neutral);
    this.btnNegative = RequiredViews.find(rootView, R.id.btn_negative);
    this.btnPositive = RequiredViews.find(rootView, R.id.btn_positive);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static DialogInputCustomBinding bind(View rootView) {
    return new DialogInputCustomBinding((LinearLayout) rootView);
  }
}
