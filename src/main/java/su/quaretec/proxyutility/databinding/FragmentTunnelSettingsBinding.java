/*
 * Holds typed references to the tunnel settings views, but unlike the other bindings it finds
 * nothing itself. Its public constructor receives every view already resolved and only stores each
 * one in a final field. The caller therefore decides where each view comes from, and no null or
 * missing-view check happens here. There is no bind or inflate method, and getRoot returns
 * whichever LinearLayout was passed first.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

/**
 * View binding for the tunnel settings (fragment_tunnel_settings); TunnelSettingsFragment looks the views up.
 */
public final class FragmentTunnelSettingsBinding implements ViewBinding {
  public final LinearLayout rootView;

  /**
   * clFragmentType through clTypeIp are all ConstraintLayout containers; their order here matches
   * the constructor's parameter order.
   */
  public final ConstraintLayout clFragmentType;

  public final ConstraintLayout clFragmentationAdvancedBlock;

  public final ConstraintLayout clFragmentationAdvancedOptions;

  public final ConstraintLayout clFragmentationBlock;

  public final ConstraintLayout clFragmentationEnabled;

  public final ConstraintLayout clFragmentationInterval;

  public final ConstraintLayout clFragmentationLength;

  public final ConstraintLayout clFragmentationPackets;

  public final ConstraintLayout clFragmentationXrayBlock;

  public final ConstraintLayout clMuxBlock;

  public final ConstraintLayout clMuxEnabled;

  public final ConstraintLayout clMuxHandling;

  public final ConstraintLayout clMuxTcp;

  public final ConstraintLayout clMuxXudp;

  public final ConstraintLayout clPerAppProxy;

  public final ConstraintLayout clRoutingProfiles;

  public final ConstraintLayout clTypeIp;

  /**
   * The two switches for the fragmentation and mux options; no listeners are set on them here.
   */
  public final SwitchCompat cscFragmentationEnabled;

  public final SwitchCompat cscMuxEnabled;

  /**
   * Five text inputs; this class only holds them and never reads or checks their contents.
   */
  public final AppCompatEditText etFragmentationAdvancedOptions;

  public final AppCompatEditText etFragmentationInterval;

  public final AppCompatEditText etFragmentationLength;

  public final AppCompatEditText etMuxTcp;

  public final AppCompatEditText etMuxXudp;

  /**
   * Three LinearLayouts besides rootView; nothing here requires them to differ from it or from one
   * another.
   */
  public final LinearLayout llFragmentation;

  public final LinearLayout llMux;

  public final LinearLayout llTunnelSettings;

  /**
   * Four CustomSpinner fields; no adapter or selection listener is set on them here.
   */
  public final CustomSpinner spinnerFragmentationPackets;

  public final CustomSpinner spinnerFragmentationType;

  public final CustomSpinner spinnerIpType;

  public final CustomSpinner spinnerMuxHandling;

  public final TextView tvFragmentationDescription;

  public final TextView tvRoutingProfilesName;

  /**
   * Parameters are positional and seventeen of them share the ConstraintLayout type. Passing two
   * of them in swapped order still compiles and silently stores each view in the other's field, so
   * arguments must follow the field declaration order exactly.
   */
  public FragmentTunnelSettingsBinding(LinearLayout rootView, ConstraintLayout clFragmentType,
      ConstraintLayout clFragmentationAdvancedBlock,
      ConstraintLayout clFragmentationAdvancedOptions, ConstraintLayout clFragmentationBlock,
      ConstraintLayout clFragmentationEnabled, ConstraintLayout clFragmentationInterval,
      ConstraintLayout clFragmentationLength, ConstraintLayout clFragmentationPackets,
      ConstraintLayout clFragmentationXrayBlock, ConstraintLayout clMuxBlock,
      ConstraintLayout clMuxEnabled, ConstraintLayout clMuxHandling, ConstraintLayout clMuxTcp,
      ConstraintLayout clMuxXudp, ConstraintLayout clPerAppProxy,
      ConstraintLayout clRoutingProfiles, ConstraintLayout clTypeIp,
      SwitchCompat cscFragmentationEnabled, SwitchCompat cscMuxEnabled,
      AppCompatEditText etFragmentationAdvancedOptions, AppCompatEditText etFragmentationInterval,
      AppCompatEditText etFragmentationLength, AppCompatEditText etMuxTcp,
      AppCompatEditText etMuxXudp, LinearLayout llFragmentation, LinearLayout llMux,
      LinearLayout llTunnelSettings, CustomSpinner spinnerFragmentationPackets,
      CustomSpinner spinnerFragmentationType, CustomSpinner spinnerIpType,
      CustomSpinner spinnerMuxHandling, TextView tvFragmentationDescription,
      TextView tvRoutingProfilesName) {
    // Plain assignment with no null check: a null argument is stored as is and fails only when
    // something later uses that field.
    this.rootView = rootView;
    this.clFragmentType = clFragmentType;
    this.clFragmentationAdvancedBlock = clFragmentationAdvancedBlock;
    this.clFragmentationAdvancedOptions = clFragmentationAdvancedOptions;
    this.clFragmentationBlock = clFragmentationBlock;
    this.clFragmentationEnabled = clFragmentationEnabled;
    this.clFragmentationInterval = clFragmentationInterval;
    this.clFragmentationLength = clFragmentationLength;
    this.clFragmentationPackets = clFragmentationPackets;
    this.clFragmentationXrayBlock = clFragmentationXrayBlock;
    this.clMuxBlock = clMuxBlock;
    this.clMuxEnabled = clMuxEnabled;
    this.clMuxHandling = clMuxHandling;
    this.clMuxTcp = clMuxTcp;
    this.clMuxXudp = clMuxXudp;
    this.clPerAppProxy = clPerAppProxy;
    this.clRoutingProfiles = clRoutingProfiles;
    this.clTypeIp = clTypeIp;
    this.cscFragmentationEnabled = cscFragmentationEnabled;
    this.cscMuxEnabled = cscMuxEnabled;
    this.etFragmentationAdvancedOptions = etFragmentationAdvancedOptions;
    this.etFragmentationInterval = etFragmentationInterval;
    this.etFragmentationLength = etFragmentationLength;
    this.etMuxTcp = etMuxTcp;
    this.etMuxXudp = etMuxXudp;
    this.llFragmentation = llFragmentation;
    this.llMux = llMux;
    this.llTunnelSettings = llTunnelSettings;
    this.spinnerFragmentationPackets = spinnerFragmentationPackets;
    this.spinnerFragmentationType = spinnerFragmentationType;
    this.spinnerIpType = spinnerIpType;
    this.spinnerMuxHandling = spinnerMuxHandling;
    this.tvFragmentationDescription = tvFragmentationDescription;
    this.tvRoutingProfilesName = tvRoutingProfilesName;
  }

  /**
   * Returns the rootView argument as given; the return type stays View, so callers that need the
   * LinearLayout read rootView directly.
   */
  @Override
  public final View getRoot() {
    return rootView;
  }
}
