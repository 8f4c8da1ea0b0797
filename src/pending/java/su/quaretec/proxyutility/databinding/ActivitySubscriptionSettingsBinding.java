/*
 * Declares the typed view fields and the state slot for the subscription settings screen, and
 * leaves the binding logic to a subclass. A concrete subclass resolves each view from the inflated
 * hierarchy and passes it in, and the constructor only stores it. setState is abstract, so the
 * subclass decides how the state is observed and pushed into the switches and the spinner. The
 * fields group by prefix into row containers, switches, text fields, the user-agent frame, the
 * sort list and spinner, and the toolbar.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import su.quaretec.proxyutility.feature.subscription_settings.SubscriptionSettingsState;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

public abstract class ActivitySubscriptionSettingsBinding extends ViewDataBinding {
  /**
   * Starts null; the subclass in this package reads it in executeBindings and falls back to false
   * and position 0 when it is null.
   */
  public SubscriptionSettingsState mState;

  public final ConstraintLayout clAutoUpdateInitialDelay;

  public final ConstraintLayout clAutoUpdateInterval;

  public final ConstraintLayout clAutoUpdateShowNotifications;

  public final ConstraintLayout clAutoUpdateSubsEnabled;

  public final ConstraintLayout clConnectOnOpen;

  public final ConstraintLayout clConnectTo;

  public final ConstraintLayout clPingOnOpen;

  public final ConstraintLayout clRejectDuplicates;

  /**
   * Unlike the other cl fields, this one is a LinearLayout, so the subclass must pass a
   * LinearLayout here.
   */
  public final LinearLayout clSendHwidEnabled;

  public final ConstraintLayout clUpdateOnOpenEnabled;

  public final SwitchCompat cscAutoUpdateShowNotifications;

  public final SwitchCompat cscAutoUpdateSubsEnabled;

  public final SwitchCompat cscPingOnOpen;

  public final SwitchCompat cscConnectOnOpen;

  public final SwitchCompat cscRejectDuplicates;

  public final SwitchCompat cscSendHwidEnabled;

  public final SwitchCompat cscUpdateOnOpenEnabled;

  public final AppCompatEditText etAutoUpdateInitialDelay;

  public final AppCompatEditText etAutoUpdateInterval;

  public final AppCompatEditText etUserAgent;

  public final FrameLayout flUserAgent;

  public final RecyclerView rvSortServer;

  /**
   * The subclass keeps this spinner's selected position equal to the ordinal of the state's
   * auto-connect type.
   */
  public final CustomSpinner spinnerSortServer;

  public final Toolbar toolbar;

  /**
   * Arguments are positional and many share a type, so a swapped argument in the subclass's super
   * call still compiles but binds the wrong view to the field.
   */
  public ActivitySubscriptionSettingsBinding(DataBindingComponent component, View view,
      ConstraintLayout clAutoUpdateInitialDelay,
      ConstraintLayout clAutoUpdateInterval, ConstraintLayout clAutoUpdateShowNotifications,
      ConstraintLayout clAutoUpdateSubsEnabled, ConstraintLayout clConnectOnOpen,
      ConstraintLayout clConnectTo, ConstraintLayout clPingOnOpen,
      ConstraintLayout clRejectDuplicates, LinearLayout clSendHwidEnabled,
      ConstraintLayout clUpdateOnOpenEnabled,
      SwitchCompat cscAutoUpdateShowNotifications, SwitchCompat cscAutoUpdateSubsEnabled,
      SwitchCompat cscPingOnOpen, SwitchCompat cscConnectOnOpen, SwitchCompat cscRejectDuplicates,
      SwitchCompat cscSendHwidEnabled, SwitchCompat cscUpdateOnOpenEnabled,
      AppCompatEditText etAutoUpdateInitialDelay,
      AppCompatEditText etAutoUpdateInterval, AppCompatEditText etUserAgent,
      FrameLayout flUserAgent, RecyclerView rvSortServer,
      CustomSpinner spinnerSortServer, Toolbar toolbar) {
    // The 1 reserves a single observable slot, which the subclass fills with the state through
    // updateRegistration(0, ...).
    super(component, view, 1);
    this.clAutoUpdateInitialDelay = clAutoUpdateInitialDelay;
    this.clAutoUpdateInterval = clAutoUpdateInterval;
    this.clAutoUpdateShowNotifications = clAutoUpdateShowNotifications;
    this.clAutoUpdateSubsEnabled = clAutoUpdateSubsEnabled;
    this.clConnectOnOpen = clConnectOnOpen;
    this.clConnectTo = clConnectTo;
    this.clPingOnOpen = clPingOnOpen;
    this.clRejectDuplicates = clRejectDuplicates;
    this.clSendHwidEnabled = clSendHwidEnabled;
    this.clUpdateOnOpenEnabled = clUpdateOnOpenEnabled;
    this.cscAutoUpdateShowNotifications = cscAutoUpdateShowNotifications;
    this.cscAutoUpdateSubsEnabled = cscAutoUpdateSubsEnabled;
    this.cscPingOnOpen = cscPingOnOpen;
    this.cscConnectOnOpen = cscConnectOnOpen;
    this.cscRejectDuplicates = cscRejectDuplicates;
    this.cscSendHwidEnabled = cscSendHwidEnabled;
    this.cscUpdateOnOpenEnabled = cscUpdateOnOpenEnabled;
    this.etAutoUpdateInitialDelay = etAutoUpdateInitialDelay;
    this.etAutoUpdateInterval = etAutoUpdateInterval;
    this.etUserAgent = etUserAgent;
    this.flUserAgent = flUserAgent;
    this.rvSortServer = rvSortServer;
    this.spinnerSortServer = spinnerSortServer;
    this.toolbar = toolbar;
  }

  /**
   * Assigning mState directly bypasses the subclass's dirty flags and rebind request, so the views
   * would not refresh.
   */
  public abstract void setState(SubscriptionSettingsState state);
}
