package su.quaretec.proxyutility.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Holds four views of one layout; all fields are final and non-null, so the views are fixed once
 * the binding is built.
 */
public final class UpdateLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ConstraintLayout updateLayout;

  @NonNull
  public final SwitchCompat toggleSwitch;

  public UpdateLayoutBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull ConstraintLayout contentLayout, @NonNull ConstraintLayout updateLayout,
      @NonNull SwitchCompat toggleSwitch) {
    this.rootLayout = rootLayout;
    this.contentLayout = contentLayout;
    this.updateLayout = updateLayout;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public View getRoot() {
    // The root layout is the outermost view that ViewBinding callers attach.
    return rootLayout;
  }

}
