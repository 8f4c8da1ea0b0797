package su.quaretec.proxyutility.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class DialogAlertV2Binding implements ViewBinding {

  @Override
  public final View getRoot() {
    return null;
  }
}
