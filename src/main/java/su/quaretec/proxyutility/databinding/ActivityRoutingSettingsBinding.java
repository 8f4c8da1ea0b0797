/*
 * Binds the screen that lists a routing profile's rule types and its global proxy switch. Both
 * inflate overloads end in bind, which casts the root to LinearLayout. The private constructor
 * then looks up the toolbar, the switch row and switch, and the proxy, direct and block rows by id
 * under that root. getRoot returns that same LinearLayout, typed narrowly so callers need no cast.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for a routing profile's rule types and its global-proxy switch (activity_routing_settings).
 */
public final class ActivityRoutingSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final LinearLayout clProxyEditSwitch;

  /**
   * A SwitchCompat, so its state is read and set with isChecked and setChecked.
   */
  public final SwitchCompat cscProxyGlobal;

  public final LinearLayout clProxy;

  public final LinearLayout clDirect;

  public final LinearLayout clBlock;

  private ActivityRoutingSettingsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.clProxyEditSwitch = RequiredViews.find(rootView, R.id.cl_proxy_edit_switch);
    this.cscProxyGlobal = RequiredViews.find(rootView, R.id.csc_proxy_global);
    this.clProxy = RequiredViews.find(rootView, R.id.cl_proxy);
    this.clDirect = RequiredViews.find(rootView, R.id.cl_direct);
    this.clBlock = RequiredViews.find(rootView, R.id.cl_block);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityRoutingSettingsBinding inflate(LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the root detached.
    return inflate(inflater, null, false);
  }

  public static ActivityRoutingSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.activity_routing_settings, parent, attachToParent));
  }

  public static ActivityRoutingSettingsBinding bind(View rootView) {
    return new ActivityRoutingSettingsBinding((LinearLayout) rootView);
  }
}
