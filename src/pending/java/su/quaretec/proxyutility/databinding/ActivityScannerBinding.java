package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.ui.widget.QROverlayView;

/**
 * View holder for the scanner screen; getRoot hands back the FrameLayout given to the constructor,
 * unchanged.
 */
public final class ActivityScannerBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final QROverlayView qrOverlay;

  public final PreviewView preview;

  public ActivityScannerBinding(FrameLayout rootView, QROverlayView qrOverlay,
      PreviewView preview) {
    this.rootView = rootView;
    this.qrOverlay = qrOverlay;
    this.preview = preview;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }
}
