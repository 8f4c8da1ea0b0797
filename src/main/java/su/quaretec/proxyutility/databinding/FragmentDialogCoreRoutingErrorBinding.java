/*
 * Holds the routing error dialog's close icon, run and update buttons and content text as public
 * fields. The constructor stores what it is given without checks, and getRoot returns the
 * ConstraintLayout root, typed narrowly so callers need no cast.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the core routing error dialog; DialogCoreRoutingErrorFragment looks the views
 * up itself and hands them in.
 */
public final class FragmentDialogCoreRoutingErrorBinding implements ViewBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView btnClose;

  public final AppCompatButton btnRun;

  public final AppCompatButton btnUpdate;

  public final TextView tvContent;

  /**
   * btnRun and btnUpdate share a type and sit next to each other, so swapping them compiles but
   * makes each field hold the other button.
   */
  public FragmentDialogCoreRoutingErrorBinding(ConstraintLayout rootView,
      AppCompatImageView btnClose, AppCompatButton btnRun, AppCompatButton btnUpdate,
      TextView tvContent) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRun = btnRun;
    this.btnUpdate = btnUpdate;
    this.tvContent = tvContent;
  }

  @Override
  public final ConstraintLayout getRoot() {
    return rootView;
  }
}
