package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the bare frame a dialog adds its own content into (fragment_binding_dialog).
 */
public final class FragmentBindingDialogBinding implements ViewBinding {
  public final FrameLayout rootView;

  private FragmentBindingDialogBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentBindingDialogBinding bind(View rootView) {
    return new FragmentBindingDialogBinding((FrameLayout) rootView);
  }
}
