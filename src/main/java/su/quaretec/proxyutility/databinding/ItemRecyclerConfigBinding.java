/*
 * Gives typed access to one server row's views under a LinearLayout root. inflate builds the row
 * through RequiredViews.inflate and passes its root to bind, which casts it. The private
 * constructor then finds all ten child views, so a layout missing any id fails while the row is
 * being created.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for one server row (item_recycler_config); clConfig is the focusable, clickable
 * row.
 */
public final class ItemRecyclerConfigBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ConstraintLayout clConfig;

  /**
   * Typed as plain View, so any view class with this id passes the lookup; the same holds for
   * divider.
   */
  public final View configActivated;

  public final ImageView configCountryFlag;

  public final TextView configName;

  public final TextView configDescription;

  public final TextView configAffiliationInfo;

  public final FrameLayout configAction;

  public final TextView configEdit;

  /**
   * Looked up by the same id the group card uses for its checkbox, config_group_checkbox, so both
   * layouts must keep that id.
   */
  public final CheckBox configGroupCheckbox;

  public final View divider;

  private ItemRecyclerConfigBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.clConfig = RequiredViews.find(rootView, R.id.cl_config);
    this.configActivated = RequiredViews.find(rootView, R.id.config_activated);
    this.configCountryFlag = RequiredViews.find(rootView, R.id.config_country_flag);
    this.configName = RequiredViews.find(rootView, R.id.config_name);
    this.configDescription = RequiredViews.find(rootView, R.id.config_description);
    this.configAffiliationInfo = RequiredViews.find(rootView, R.id.config_affiliation_info);
    this.configAction = RequiredViews.find(rootView, R.id.config_action);
    this.configEdit = RequiredViews.find(rootView, R.id.config_edit);
    this.configGroupCheckbox = RequiredViews.find(rootView, R.id.config_group_checkbox);
    this.divider = RequiredViews.find(rootView, R.id.divider);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must be non-null, since RequiredViews.inflate calls
   * parent.addView after inflating unattached.
   */
  public static ItemRecyclerConfigBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_config, parent,
        attachToParent));
  }

  public static ItemRecyclerConfigBinding bind(View rootView) {
    return new ItemRecyclerConfigBinding((LinearLayout) rootView);
  }
}
