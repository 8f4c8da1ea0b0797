/*
 * Binds the routing profiles list. The one-argument inflate delegates with no parent and no
 * attach, the three-argument inflate hands the layout to RequiredViews.inflate, and bind casts the
 * result to LinearLayout before the private constructor finds the toolbar, container, title label
 * and list by id. getRoot is declared to return LinearLayout, so callers need no cast.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the routing profiles list (activity_routing_profile); container holds the label and the list.
 */
public final class ActivityRoutingProfileBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final LinearLayout container;

  public final AppCompatTextView labelTitleProfile;

  public final RecyclerView rvProfiles;

  private ActivityRoutingProfileBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.container = RequiredViews.find(rootView, R.id.container);
    this.labelTitleProfile = RequiredViews.find(rootView, R.id.label_title_profile);
    this.rvProfiles = RequiredViews.find(rootView, R.id.rv_profiles);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityRoutingProfileBinding inflate(LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  public static ActivityRoutingProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent and attachToParent pass through unchanged; the layout id is fixed.
    return bind(RequiredViews.inflate(inflater, R.layout.activity_routing_profile, parent, attachToParent));
  }

  public static ActivityRoutingProfileBinding bind(View rootView) {
    return new ActivityRoutingProfileBinding((LinearLayout) rootView);
  }
}
