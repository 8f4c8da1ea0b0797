/*
 * Gives typed access to one geofile row: its name text and its divider. A row is created either by
 * inflating item_recycler_geofile through RequiredViews.inflate or by wrapping an existing view
 * with bind. Both paths end in the private constructor, which looks up the two children once.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for one geofile row; getRoot returns the row's LinearLayout.
 */
public final class ItemRecyclerGeofileBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView geoFileValueName;

  public final View divider;

  /**
   * Runs the two lookups at construction, so each field is set before the binding is returned.
   */
  private ItemRecyclerGeofileBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.geoFileValueName = RequiredViews.find(rootView, R.id.geo_file_value_name);
    this.divider = RequiredViews.find(rootView, R.id.divider);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ItemRecyclerGeofileBinding inflate(LayoutInflater inflater) {
    // Uses no parent and no attachment, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  public static ItemRecyclerGeofileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, the root is added to the parent as part of inflation.
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_geofile, parent, attachToParent));
  }

  public static ItemRecyclerGeofileBinding bind(View rootView) {
    // The root must be a LinearLayout, or the cast throws ClassCastException.
    return new ItemRecyclerGeofileBinding((LinearLayout) rootView);
  }
}
