/*
 * Gives typed access to one app row of the per-app proxy list under a LinearLayout root: its
 * container, icon, checkbox, two text views and divider. inflate builds the row through
 * RequiredViews.inflate and hands its root to bind, which casts it before the private constructor
 * finds each view by id.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for one app row of the per-app proxy list (item_recycler_per_app_proxy).
 */
public final class ItemRecyclerPerAppProxyBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ConstraintLayout container;

  public final ImageView icon;

  public final CheckBox checkBox;

  public final TextView packageName;

  public final TextView name;

  public final View divider;

  private ItemRecyclerPerAppProxyBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.container = RequiredViews.find(rootView, R.id.container);
    this.icon = RequiredViews.find(rootView, R.id.icon);
    // This binding only holds the view; it sets no checked state and attaches no listener.
    this.checkBox = RequiredViews.find(rootView, R.id.check_box);
    this.packageName = RequiredViews.find(rootView, R.id.package_name);
    this.name = RequiredViews.find(rootView, R.id.name);
    this.divider = RequiredViews.find(rootView, R.id.divider);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * With attachToParent true, parent must be non-null, because RequiredViews.inflate calls
   * parent.addView.
   */
  public static ItemRecyclerPerAppProxyBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_per_app_proxy, parent, attachToParent));
  }

  public static ItemRecyclerPerAppProxyBinding bind(View rootView) {
    return new ItemRecyclerPerAppProxyBinding((LinearLayout) rootView);
  }
}
