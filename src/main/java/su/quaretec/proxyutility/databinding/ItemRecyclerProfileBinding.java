/*
 * Gives typed access to one routing profile row's views under a LinearLayout root. It is the only
 * binding here whose getRoot returns LinearLayout and the only one that offers a one-argument
 * inflate.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for one routing profile row: active mark, name, geo warning, edit.
 */
public final class ItemRecyclerProfileBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView profileActivated;

  public final TextView profileName;

  public final TextView profileWarning;

  public final TextView profileEdit;

  public final View divider;

  private ItemRecyclerProfileBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.profileActivated = RequiredViews.find(rootView, R.id.profile_activated);
    this.profileName = RequiredViews.find(rootView, R.id.profile_name);
    this.profileWarning = RequiredViews.find(rootView, R.id.profile_warning);
    this.profileEdit = RequiredViews.find(rootView, R.id.profile_edit);
    this.divider = RequiredViews.find(rootView, R.id.divider);
  }

  @Override
  public final LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent with attachToParent false, so the root receives no layout params from a
   * parent and addView is never reached.
   */
  public static ItemRecyclerProfileBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemRecyclerProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_profile, parent, attachToParent));
  }

  /**
   * A root of any class other than LinearLayout fails here with a ClassCastException.
   */
  public static ItemRecyclerProfileBinding bind(View rootView) {
    return new ItemRecyclerProfileBinding((LinearLayout) rootView);
  }
}
