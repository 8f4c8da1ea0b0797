/*
 * Gives typed access to the scanner screen's FrameLayout root, its QROverlayView and its CameraX
 * PreviewView. The one-argument inflate passes a null parent and false to the three-argument form.
 * That form inflates activity_scanner through RequiredViews and hands the root to bind, which
 * finds the overlay and preview by id.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.ui.widget.QROverlayView;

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

  public static ActivityScannerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityScannerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.activity_scanner, parent, attachToParent));
  }

  /**
   * A root that is not a FrameLayout fails this cast with ClassCastException before either lookup
   * runs.
   */
  public static ActivityScannerBinding bind(View rootView) {
    return new ActivityScannerBinding((FrameLayout) rootView,
        RequiredViews.find(rootView, R.id.qr_overlay),
        RequiredViews.find(rootView, R.id.preview));
  }
}
