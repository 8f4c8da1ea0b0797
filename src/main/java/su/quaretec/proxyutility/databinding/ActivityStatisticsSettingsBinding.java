/*
 * Holds the statistics screen's views as public fields. The constructor only stores the references
 * it receives, so the caller looks up every view and passes them in declaration order; no lookup
 * or null check happens here. getRoot returns the LinearLayout given as the root.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the statistics screen (activity_statistics_settings); StatisticsSettingsActivity looks the views up.
 */
public final class ActivityStatisticsSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  /**
   * The fields are listed alphabetically: first the eight ConstraintLayouts, then the toolbar,
   * then eight TextViews whose names repeat the same eight suffixes.
   */
  public final ConstraintLayout clBandwidthDownload;

  public final ConstraintLayout clBandwidthUpload;

  public final ConstraintLayout clConnectTime;

  public final ConstraintLayout clDirectDataUsageDownload;

  public final ConstraintLayout clDirectDataUsageUpload;

  public final ConstraintLayout clProxyDataUsageDownload;

  public final ConstraintLayout clProxyDataUsageUpload;

  public final ConstraintLayout clStartTime;

  public final Toolbar toolbar;

  public final TextView tvBandwidthDownload;

  public final TextView tvBandwidthUpload;

  public final TextView tvConnectTime;

  public final TextView tvDirectDataUsageDownload;

  public final TextView tvDirectDataUsageUpload;

  public final TextView tvProxyDataUsageDownload;

  public final TextView tvProxyDataUsageUpload;

  public final TextView tvStartTime;

  /**
   * Takes eighteen parameters in field order: the root, eight ConstraintLayouts, the toolbar and
   * eight TextViews. Neighbours of one type can be swapped without a compile error, which would
   * put one statistic into another's view, so match names when calling.
   */
  public ActivityStatisticsSettingsBinding(LinearLayout rootView, ConstraintLayout clBandwidthDownload,
      ConstraintLayout clBandwidthUpload, ConstraintLayout clConnectTime,
      ConstraintLayout clDirectDataUsageDownload, ConstraintLayout clDirectDataUsageUpload,
      ConstraintLayout clProxyDataUsageDownload, ConstraintLayout clProxyDataUsageUpload,
      ConstraintLayout clStartTime, Toolbar toolbar, TextView tvBandwidthDownload,
      TextView tvBandwidthUpload, TextView tvConnectTime, TextView tvDirectDataUsageDownload,
      TextView tvDirectDataUsageUpload, TextView tvProxyDataUsageDownload,
      TextView tvProxyDataUsageUpload, TextView tvStartTime) {
    this.rootView = rootView;
    this.clBandwidthDownload = clBandwidthDownload;
    this.clBandwidthUpload = clBandwidthUpload;
    this.clConnectTime = clConnectTime;
    this.clDirectDataUsageDownload = clDirectDataUsageDownload;
    this.clDirectDataUsageUpload = clDirectDataUsageUpload;
    this.clProxyDataUsageDownload = clProxyDataUsageDownload;
    this.clProxyDataUsageUpload = clProxyDataUsageUpload;
    this.clStartTime = clStartTime;
    this.toolbar = toolbar;
    this.tvBandwidthDownload = tvBandwidthDownload;
    this.tvBandwidthUpload = tvBandwidthUpload;
    this.tvConnectTime = tvConnectTime;
    this.tvDirectDataUsageDownload = tvDirectDataUsageDownload;
    this.tvDirectDataUsageUpload = tvDirectDataUsageUpload;
    this.tvProxyDataUsageDownload = tvProxyDataUsageDownload;
    this.tvProxyDataUsageUpload = tvProxyDataUsageUpload;
    this.tvStartTime = tvStartTime;
  }

  /**
   * Returns the root exactly as the constructor stored it; a null root passed in comes back null.
   */
  @Override
  public final View getRoot() {
    return rootView;
  }
}
