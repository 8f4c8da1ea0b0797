/*
 * Holds the update block's LinearLayout root and its version text view. inflate builds the layout
 * with a null parent, so the root comes back detached and no parent layout params apply. It then
 * passes the root to bind, which casts it, and the private constructor looks up the version view
 * by id.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for the update dialog content (dialog_update_block).
 */
public final class DialogUpdateBlockBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView tvUpdateVersion;

  private DialogUpdateBlockBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.tvUpdateVersion = RequiredViews.find(rootView, R.id.tv_update_version);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static DialogUpdateBlockBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.dialog_update_block, null, false));
  }

  public static DialogUpdateBlockBinding bind(View rootView) {
    return new DialogUpdateBlockBinding((LinearLayout) rootView);
  }
}
