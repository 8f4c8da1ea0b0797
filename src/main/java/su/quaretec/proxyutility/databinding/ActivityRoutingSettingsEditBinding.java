/*
 * Binds the rules screen for one rule type of a routing profile. inflate passes
 * activity_routing_settings_edit through RequiredViews.inflate to bind, which casts the root to
 * LinearLayout. The private constructor then finds the toolbar, the geoip and geosite rows and the
 * rules text by id under that root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the rules of one type of a routing profile (activity_routing_settings_edit).
 */
public final class ActivityRoutingSettingsEditBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final LinearLayout clGeoip;

  public final LinearLayout clGeosite;

  public final TextView tvRules;

  private ActivityRoutingSettingsEditBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.clGeoip = RequiredViews.find(rootView, R.id.cl_geoip);
    this.clGeosite = RequiredViews.find(rootView, R.id.cl_geosite);
    this.tvRules = RequiredViews.find(rootView, R.id.tv_rules);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityRoutingSettingsEditBinding inflate(LayoutInflater inflater) {
    // Same as the three-argument form with no parent and attachToParent false, so the root comes
    // back detached.
    return inflate(inflater, null, false);
  }

  public static ActivityRoutingSettingsEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.activity_routing_settings_edit, parent, attachToParent));
  }

  public static ActivityRoutingSettingsEditBinding bind(View rootView) {
    // Throws ClassCastException when the root is not a LinearLayout.
    return new ActivityRoutingSettingsEditBinding((LinearLayout) rootView);
  }
}
