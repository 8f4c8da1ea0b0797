/*
 * Binds one routing profile's settings screen. inflate(inflater) calls inflate(inflater, null,
 * false), which passes activity_routing_rules to RequiredViews.inflate and gives the root to bind.
 * bind casts it to LinearLayout, and the private constructor fills all 32 view fields by id under
 * that root with RequiredViews.find. The fields fall into a geo warning and title, a geoip block
 * and a geosite block of four views each, the domain strategy and fake DNS controls, two DNS
 * blocks of seven views each, and the delete row.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

/**
 * View binding for one routing profile's settings (activity_routing_rules).
 */
public final class ActivityRoutingRulesBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final LinearLayout llGeoWarning;

  public final LinearLayout clGeoSettingsTitle;

  public final TextView tvTitleTextValue;

  /**
   * The geoip block is a container, URL text, time text and refresh icon; the geosite block below
   * repeats the same four kinds of view.
   */
  public final LinearLayout clGeoIp;

  public final TextView tvGeoipUrl;

  public final TextView tvGeoipTime;

  public final ImageView ivRefreshGeoip;

  public final LinearLayout clGeoSite;

  public final TextView tvGeositeUrl;

  public final TextView tvGeositeTime;

  public final ImageView ivRefreshGeosite;

  public final LinearLayout clEditRules;

  public final LinearLayout clDomainStrategySpinner;

  public final CustomSpinner spinnerDomainStrategy;

  public final LinearLayout clFakeDnsEnabled;

  public final SwitchCompat cscFakeDnsEnabled;

  /**
   * The remote DNS block is seven views: the type row and spinner, a plain View divider, the
   * domain row and field, and the IP row and field; the domestic block repeats this field for
   * field.
   */
  public final LinearLayout clDnsRemoteEditType;

  public final CustomSpinner spinnerRemoteType;

  /**
   * Held as a plain View, so only View methods such as setVisibility are available without a cast.
   */
  public final View dividerDnsRemoteEditDomain;

  public final LinearLayout clDnsRemoteEditDomain;

  public final EditText etDnsRemoteDomain;

  public final LinearLayout clDnsRemoteEditIp;

  public final EditText etDnsRemoteEditIp;

  public final LinearLayout clDnsDomesticEditType;

  public final CustomSpinner spinnerDomesticType;

  public final View dividerDnsDomesticEditDomain;

  public final LinearLayout clDnsDomesticEditDomain;

  public final EditText etDnsDomesticDomain;

  public final LinearLayout clDnsDomesticEditIp;

  public final EditText etDnsDomesticEditIp;

  public final LinearLayout clDeleteProfile;

  /**
   * Each find starts from the root and none uses another's result, so the 32 lookups can run in
   * any order; adding a view means a field and a line here.
   */
  private ActivityRoutingRulesBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.llGeoWarning = RequiredViews.find(rootView, R.id.ll_geo_warning);
    this.clGeoSettingsTitle = RequiredViews.find(rootView, R.id.cl_geo_settings_title);
    this.tvTitleTextValue = RequiredViews.find(rootView, R.id.tv_title_text_value);
    this.clGeoIp = RequiredViews.find(rootView, R.id.cl_geo_ip);
    this.tvGeoipUrl = RequiredViews.find(rootView, R.id.tv_geoip_url);
    this.tvGeoipTime = RequiredViews.find(rootView, R.id.tv_geoip_time);
    this.ivRefreshGeoip = RequiredViews.find(rootView, R.id.iv_refresh_geoip);
    this.clGeoSite = RequiredViews.find(rootView, R.id.cl_geo_site);
    this.tvGeositeUrl = RequiredViews.find(rootView, R.id.tv_geosite_url);
    this.tvGeositeTime = RequiredViews.find(rootView, R.id.tv_geosite_time);
    this.ivRefreshGeosite = RequiredViews.find(rootView, R.id.iv_refresh_geosite);
    this.clEditRules = RequiredViews.find(rootView, R.id.cl_edit_rules);
    this.clDomainStrategySpinner = RequiredViews.find(rootView, R.id.cl_domain_strategy_spinner);
    this.spinnerDomainStrategy = RequiredViews.find(rootView, R.id.spinner_domain_strategy);
    this.clFakeDnsEnabled = RequiredViews.find(rootView, R.id.cl_fake_dns_enabled);
    this.cscFakeDnsEnabled = RequiredViews.find(rootView, R.id.csc_fake_dns_enabled);
    this.clDnsRemoteEditType = RequiredViews.find(rootView, R.id.cl_dns_remote_edit_type);
    this.spinnerRemoteType = RequiredViews.find(rootView, R.id.spinner_remote_type);
    this.dividerDnsRemoteEditDomain = RequiredViews.find(rootView, R.id.divider_dns_remote_edit_domain);
    this.clDnsRemoteEditDomain = RequiredViews.find(rootView, R.id.cl_dns_remote_edit_domain);
    this.etDnsRemoteDomain = RequiredViews.find(rootView, R.id.et_dns_remote_domain);
    this.clDnsRemoteEditIp = RequiredViews.find(rootView, R.id.cl_dns_remote_edit_ip);
    this.etDnsRemoteEditIp = RequiredViews.find(rootView, R.id.et_dns_remote_edit_ip);
    this.clDnsDomesticEditType = RequiredViews.find(rootView, R.id.cl_dns_domestic_edit_type);
    this.spinnerDomesticType = RequiredViews.find(rootView, R.id.spinner_domestic_type);
    this.dividerDnsDomesticEditDomain = RequiredViews.find(rootView, R.id.divider_dns_domestic_edit_domain);
    this.clDnsDomesticEditDomain = RequiredViews.find(rootView, R.id.cl_dns_domestic_edit_domain);
    this.etDnsDomesticDomain = RequiredViews.find(rootView, R.id.et_dns_domestic_domain);
    this.clDnsDomesticEditIp = RequiredViews.find(rootView, R.id.cl_dns_domestic_edit_ip);
    this.etDnsDomesticEditIp = RequiredViews.find(rootView, R.id.et_dns_domestic_edit_ip);
    this.clDeleteProfile = RequiredViews.find(rootView, R.id.cl_delete_profile);
  }

  @Override
  public final LinearLayout getRoot() {
    // Declared to return LinearLayout, a narrower type than the View that ViewBinding promises, so
    // callers skip the cast.
    return rootView;
  }

  public static ActivityRoutingRulesBinding inflate(LayoutInflater inflater) {
    // With a null parent and attachToParent false the root comes back detached; the caller
    // attaches it, for example through setContentView.
    return inflate(inflater, null, false);
  }

  public static ActivityRoutingRulesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The layout id is fixed; parent and the attach flag pass straight through to
    // RequiredViews.inflate.
    return bind(RequiredViews.inflate(inflater, R.layout.activity_routing_rules, parent, attachToParent));
  }

  public static ActivityRoutingRulesBinding bind(View rootView) {
    // A root that is not a LinearLayout throws ClassCastException here, before any lookup runs.
    return new ActivityRoutingRulesBinding((LinearLayout) rootView);
  }
}
