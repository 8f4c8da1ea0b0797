package su.quaretec.proxyutility.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * Exposes no views; getRoot always returns null for this binding.
 */
public final class HappSpinnerFieldBinding implements ViewBinding {
  @Override
  public final View getRoot() {
    return null;
  }

}
