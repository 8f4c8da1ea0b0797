/*
 * Declares the views and the state variable of the subscription edit dialog layout, which
 * FragmentDialogSubscriptionEditBindingImpl fills in. The constructor stores the sixteen views it
 * is handed. super(..., 1) reserves one observable slot, which the Impl uses to watch the
 * SubscriptionEditState it receives through setState.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import su.quaretec.proxyutility.feature.subscription_edit.SubscriptionEditState;

public abstract class FragmentDialogSubscriptionEditBinding extends ViewDataBinding {

    public static final int INVALID_INDEX = 0;
  // views
  public final AppCompatButton btnSave;
  public final ConstraintLayout clAllowInsecure;
  public final ConstraintLayout clEncryptedSubscription;
  public final ConstraintLayout clHideServerSettings;
  /**
   * clTitle wraps the title edit field, not the dialog heading, which is titleView.
   */
  public final ConstraintLayout clTitle;
  public final ConstraintLayout clUrl;
  public final SwitchCompat allowInsecureSwitch;
  public final SwitchCompat encryptedSubscriptionSwitch;
  public final SwitchCompat hideServerSettingsSwitch;
  /**
   * Close icon of the dialog, from dialog_state_close in slot 5.
   */
  public final AppCompatImageView dialogStateClose;
  /**
   * The divider under the url field (divider_url, slot 25), not one of the other dividers in the
   * layout.
   */
  public final View divider;
  public final AppCompatEditText titleEdit;
  public final AppCompatEditText urlEdit;
  /**
   * Resolved from fragment_main (slot 2), not from the root view.
   */
  public final LinearLayout mainLayout;
  public final TextView titleView;
  /**
   * From tv_symbols_indicator (slot 22); no code here writes to it.
   */
  public final AppCompatTextView symbolsIndicator;
  // variables
  public SubscriptionEditState state;

    /**
     * Each argument is stored unchanged, and its position must match the casts in the Impl's
     * private constructor.
     */
    public FragmentDialogSubscriptionEditBinding(DataBindingComponent bindingComponent, View source
        , AppCompatButton btnSave
        , ConstraintLayout clAllowInsecure
        , ConstraintLayout clEncryptedSubscription
        , ConstraintLayout clHideServerSettings
        , ConstraintLayout clTitle
        , ConstraintLayout clUrl
        , SwitchCompat allowInsecureSwitch
        , SwitchCompat encryptedSubscriptionSwitch
        , SwitchCompat hideServerSettingsSwitch
        , AppCompatImageView dialogStateClose
        , View divider
        , AppCompatEditText titleEdit
        , AppCompatEditText urlEdit
        , LinearLayout mainLayout
        , TextView titleView
        , AppCompatTextView symbolsIndicator
    ) {
        // One local field id: slot 0, which the Impl's setState registers through
        // updateRegistration.
        super(bindingComponent, source, 1);
            this.btnSave = btnSave;
            this.clAllowInsecure = clAllowInsecure;
            this.clEncryptedSubscription = clEncryptedSubscription;
            this.clHideServerSettings = clHideServerSettings;
            this.clTitle = clTitle;
            this.clUrl = clUrl;
            this.allowInsecureSwitch = allowInsecureSwitch;
            this.encryptedSubscriptionSwitch = encryptedSubscriptionSwitch;
            this.hideServerSettingsSwitch = hideServerSettingsSwitch;
            this.dialogStateClose = dialogStateClose;
            this.divider = divider;
            this.titleEdit = titleEdit;
            this.urlEdit = urlEdit;
            this.mainLayout = mainLayout;
            this.titleView = titleView;
            this.symbolsIndicator = symbolsIndicator;
    }

    /**
     * The Impl stores the value, marks it dirty and requests a rebind; a null state leaves the
     * btnSave disabled.
     */
    public abstract void setState(SubscriptionEditState State);

}
