/*
 * Gives typed access to one config group card's views under a LinearLayout root, including the
 * nested RecyclerView that lists the group's servers. inflate creates the card through
 * RequiredViews.inflate and hands its root to bind, which casts it. The private constructor then
 * resolves all twenty-three child views by id, so the binding exists only if the layout has every
 * one of them.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for one config group card (item_recycler_config_group): header, meta info and the
 * nested server list.
 */
public final class ItemRecyclerConfigGroupBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView configGroupExpandCollapse;

  public final LinearLayout llSubInfo;

  /**
   * configGroupPin through configGroupMore are TextViews; what they display and how they react to
   * clicks is set outside this class.
   */
  public final TextView configGroupName;

  public final TextView configGroupPin;

  public final TextView configGroupExtraStatus;

  public final TextView configGroupDescription;

  public final TextView configGroupRefresh;

  public final TextView configGroupPing;

  public final TextView configGroupMore;

  /**
   * Shares the id config_group_checkbox with the server row's checkbox. inflate binds right after
   * inflation, while the nested list still has no rows, so the lookup finds the card's own
   * checkbox.
   */
  public final CheckBox configGroupCheckbox;

  public final LinearLayout configGroupMetaInfo;

  public final LinearLayout configGroupMetaInfoLayout;

  public final ImageView iconWebPage;

  public final ImageView iconLink;

  public final LinearLayout configGroupMetaUserInfo;

  public final LinearLayout configGroupMetaProgress;

  public final ProgressBar pbHorizontal;

  public final TextView trafficCount;

  public final TextView expireText;

  /**
   * A plain View, so any view class with that id satisfies the lookup.
   */
  public final View dividerMiddle;

  public final ConstraintLayout configGroupMetaInfoAnnounceLayout;

  public final TextView announceText;

  /**
   * Found like any other child view; its adapter and layout manager are not set here, so the
   * caller must set both before any rows appear.
   */
  public final RecyclerView configGroupRvConfig;

  /**
   * Lookups run in field order, so when several ids are missing the exception names the first one
   * reached.
   */
  private ItemRecyclerConfigGroupBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.configGroupExpandCollapse = RequiredViews.find(rootView, R.id.config_group_expand_collapse);
    this.llSubInfo = RequiredViews.find(rootView, R.id.ll_sub_info);
    this.configGroupName = RequiredViews.find(rootView, R.id.config_group_name);
    this.configGroupPin = RequiredViews.find(rootView, R.id.config_group_pin);
    this.configGroupExtraStatus = RequiredViews.find(rootView, R.id.config_group_extra_status);
    this.configGroupDescription = RequiredViews.find(rootView, R.id.config_group_description);
    this.configGroupRefresh = RequiredViews.find(rootView, R.id.config_group_refresh);
    this.configGroupPing = RequiredViews.find(rootView, R.id.config_group_ping);
    this.configGroupMore = RequiredViews.find(rootView, R.id.config_group_more);
    this.configGroupCheckbox = RequiredViews.find(rootView, R.id.config_group_checkbox);
    this.configGroupMetaInfo = RequiredViews.find(rootView, R.id.config_group_meta_info);
    this.configGroupMetaInfoLayout = RequiredViews.find(rootView, R.id.config_group_meta_info_layout);
    this.iconWebPage = RequiredViews.find(rootView, R.id.icon_web_page);
    this.iconLink = RequiredViews.find(rootView, R.id.icon_link);
    this.configGroupMetaUserInfo = RequiredViews.find(rootView, R.id.config_group_meta_user_info);
    this.configGroupMetaProgress = RequiredViews.find(rootView, R.id.config_group_meta_progress);
    this.pbHorizontal = RequiredViews.find(rootView, R.id.pb_horizontal);
    this.trafficCount = RequiredViews.find(rootView, R.id.traffic_count);
    this.expireText = RequiredViews.find(rootView, R.id.expire_text);
    this.dividerMiddle = RequiredViews.find(rootView, R.id.divider_middle);
    this.configGroupMetaInfoAnnounceLayout =
        RequiredViews.find(rootView, R.id.config_group_meta_info_announce_layout);
    this.announceText = RequiredViews.find(rootView, R.id.announce_text);
    this.configGroupRvConfig = RequiredViews.find(rootView, R.id.config_group_rv_config);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; with true, RequiredViews.inflate calls
   * parent.addView.
   */
  public static ItemRecyclerConfigGroupBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_config_group, parent,
        attachToParent));
  }

  /**
   * The cast requires the layout root to be a LinearLayout; any other root fails here before any
   * lookup runs.
   */
  public static ItemRecyclerConfigGroupBinding bind(View rootView) {
    return new ItemRecyclerConfigGroupBinding((LinearLayout) rootView);
  }
}
