/*
 * Binds the main screen: the caller inflates the layout and passes its root to bind, which casts
 * it to ConstraintLayout. The private constructor then fills each field by looking its id up under
 * that root with RequiredViews.find. All fields are final, so after binding they keep the same
 * views for the life of this object.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the main screen (activity_main); rootLayout is the root view itself.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root handed to bind, already cast to ConstraintLayout; getRoot returns it.
   */
  public final ConstraintLayout rootView;

  /**
   * The same object as rootView under a second name, so either can be used wherever the root
   * layout is needed.
   */
  public final ConstraintLayout rootLayout;

  public final Toolbar toolbar;

  public final ConstraintLayout toolbarLeftSide;

  /**
   * Pill behind the settings button that stretches to the end of the geo-files text.
   */
  public final View toolbarGeoFilesBackground;

  public final ImageView toolbarMainSettings;

  public final TextView toolbarGeoFilesText;

  public final TextView btnSubscriptions;

  public final TextView btnInfo;

  public final TextView toolbarMainDevMode;

  public final TextView toolbarMainAdd;

  public final ConstraintLayout mainContent;

  public final TextView tvHideAll;

  public final LinearLayout layoutListFilters;

  public final RecyclerView rvConfigGroups;

  public final LinearLayout layoutNoConfigs;

  public final Button btnQrCode;

  public final Button btnClipboard;

  public final View expandedBackground;

  public final ConstraintLayout bottomContainer;

  public final View collapsedPanel;

  public final ImageView btnPowerCircle;

  public final ImageView btnPower;

  public final TextView runningIndicator;

  public final TextView trafficText;

  public final TextView tvTestCurrentConfig;

  public final LinearLayout llHwid;

  public final TextView tvHwid;

  /**
   * Every lookup searches from the same root, one per field apart from the two root fields, and
   * none depends on another, so their order does not matter.
   */
  private ActivityMainBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    this.rootLayout = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.toolbarLeftSide = RequiredViews.find(rootView, R.id.toolbar_left_side);
    this.toolbarGeoFilesBackground = RequiredViews.find(rootView, R.id.toolbar_geo_files_background);
    this.toolbarMainSettings = RequiredViews.find(rootView, R.id.toolbar_main_settings);
    this.toolbarGeoFilesText = RequiredViews.find(rootView, R.id.toolbar_geo_files_text);
    this.btnSubscriptions = RequiredViews.find(rootView, R.id.btn_subscriptions);
    this.btnInfo = RequiredViews.find(rootView, R.id.btn_info);
    this.toolbarMainDevMode = RequiredViews.find(rootView, R.id.toolbar_main_dev_mode);
    this.toolbarMainAdd = RequiredViews.find(rootView, R.id.toolbar_main_add);
    this.mainContent = RequiredViews.find(rootView, R.id.main_content);
    this.tvHideAll = RequiredViews.find(rootView, R.id.tv_hide_all);
    this.layoutListFilters = RequiredViews.find(rootView, R.id.layout_list_filters);
    this.rvConfigGroups = RequiredViews.find(rootView, R.id.rv_config_groups);
    this.layoutNoConfigs = RequiredViews.find(rootView, R.id.layout_no_configs);
    this.btnQrCode = RequiredViews.find(rootView, R.id.btn_qr_code);
    this.btnClipboard = RequiredViews.find(rootView, R.id.btn_clipboard);
    this.expandedBackground = RequiredViews.find(rootView, R.id.expanded_background);
    this.bottomContainer = RequiredViews.find(rootView, R.id.bottom_container);
    this.collapsedPanel = RequiredViews.find(rootView, R.id.collapsed_panel);
    this.btnPowerCircle = RequiredViews.find(rootView, R.id.btn_power_circle);
    this.btnPower = RequiredViews.find(rootView, R.id.btn_power);
    this.runningIndicator = RequiredViews.find(rootView, R.id.running_indicator);
    this.trafficText = RequiredViews.find(rootView, R.id.traffic_text);
    this.tvTestCurrentConfig = RequiredViews.find(rootView, R.id.tv_test_current_config);
    this.llHwid = RequiredViews.find(rootView, R.id.ll_hwid);
    this.tvHwid = RequiredViews.find(rootView, R.id.tv_hwid);
  }

  /**
   * Returns the same ConstraintLayout that rootLayout holds.
   */
  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * The caller supplies the inflated root; a view that is not a ConstraintLayout throws
   * ClassCastException.
   */
  public static ActivityMainBinding bind(View rootView) {
    return new ActivityMainBinding((ConstraintLayout) rootView);
  }
}
