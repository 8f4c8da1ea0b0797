/*
 * Binds the geo rule search screen. The inflate overloads route
 * activity_routing_settings_edit_search through RequiredViews.inflate to bind, which casts the
 * root to LinearLayout. The private constructor then finds the toolbar, the search field and the
 * result list by id under that root. getRoot is typed LinearLayout, so callers get the root
 * without a cast.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the geo rule search (activity_routing_settings_edit_search).
 */
public final class ActivityRoutingSettingsEditSearchBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final EditText etRoutingContent;

  public final RecyclerView rvGeoFileGroups;

  private ActivityRoutingSettingsEditSearchBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.etRoutingContent = RequiredViews.find(rootView, R.id.et_routing_content);
    this.rvGeoFileGroups = RequiredViews.find(rootView, R.id.rv_geo_file_groups);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityRoutingSettingsEditSearchBinding inflate(LayoutInflater inflater) {
    // Passes a null parent and attachToParent false, so the root is returned without being added
    // anywhere.
    return inflate(inflater, null, false);
  }

  public static ActivityRoutingSettingsEditSearchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.activity_routing_settings_edit_search, parent, attachToParent));
  }

  public static ActivityRoutingSettingsEditSearchBinding bind(View rootView) {
    // Any other root type throws ClassCastException.
    return new ActivityRoutingSettingsEditSearchBinding((LinearLayout) rootView);
  }
}
