/*
 * Maps the inflated hierarchy into view slots, hands them to the base class, and keeps the
 * visibility of llParentSettingsVpn and tvTitleToolbar in step with the state. setState marks bit
 * 0x1, and onFieldChange marks 0x2 for fieldId 3. In either case executeBindings later takes and
 * clears the flags and rewrites both visibilities together. Every other view is only looked up.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.feature.vpn_settings.VpnSettingsState;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

public class ActivityVpnSettingsBindingImpl extends ActivityVpnSettingsBinding {

    /**
     * Maps view ids to slots 3 to 31 of the array that mapBindings fills, which is sized 32. Slots
     * 0 to 2 have no entry because those views are found by their binding tags.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // Dirty flags: 0x1 state, 0x2 observed state property, 0x4 full rebind.
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.cl_main, 4);
        sViewsWithIds.put(R.id.title_vpn_setting, 5);
        sViewsWithIds.put(R.id.cl_local_dns_enabled, 6);
        sViewsWithIds.put(R.id.csc_local_dns_enabled, 7);
        sViewsWithIds.put(R.id.divider_local_dns_enabled, 8);
        sViewsWithIds.put(R.id.cl_local_dns_port, 9);
        sViewsWithIds.put(R.id.tv_local_dns_port, 10);
        sViewsWithIds.put(R.id.et_local_dns_port, 11);
        sViewsWithIds.put(R.id.divider_local_dns_port, 12);
        sViewsWithIds.put(R.id.cl_sniffing_enabled, 13);
        sViewsWithIds.put(R.id.csc_sniffing_enabled, 14);
        sViewsWithIds.put(R.id.divider_sniffing_enabled, 15);
        sViewsWithIds.put(R.id.cl_vpn_mode, 16);
        sViewsWithIds.put(R.id.textView9, 17);
        sViewsWithIds.put(R.id.spinner_vpn_mode, 18);
        sViewsWithIds.put(R.id.cl_resolve_server_enabled, 19);
        sViewsWithIds.put(R.id.csc_resolve_server_enabled, 20);
        sViewsWithIds.put(R.id.cl_resolve_server_dns_ip, 21);
        sViewsWithIds.put(R.id.border_resolve_server_dns_ip, 22);
        sViewsWithIds.put(R.id.tv_resolve_server_dns_ip, 23);
        sViewsWithIds.put(R.id.et_resolve_server_dns_ip, 24);
        sViewsWithIds.put(R.id.cl_resolve_server_dns_domain, 25);
        sViewsWithIds.put(R.id.border_resolve_server_dns_domain, 26);
        sViewsWithIds.put(R.id.tv_resolve_server_dns_domain, 27);
        sViewsWithIds.put(R.id.et_resolve_server_dns_domain, 28);
        sViewsWithIds.put(R.id.title_background_settings, 29);
        sViewsWithIds.put(R.id.ll_background_settings, 30);
        sViewsWithIds.put(R.id.iv_language, 31);
    }

    public ActivityVpnSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, null, sViewsWithIds));
    }

    private ActivityVpnSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indices must line up with sViewsWithIds and the base constructor's parameter order; for
        // example, slot 3 is the toolbar, cast to Toolbar.
        super(bindingComponent, root
            , (LinearLayout) bindings[1]
            , (ConstraintLayout) bindings[6]
            , (ConstraintLayout) bindings[9]
            , (LinearLayout) bindings[4]
            , (ConstraintLayout) bindings[25]
            , (ConstraintLayout) bindings[21]
            , (ConstraintLayout) bindings[13]
            , (ConstraintLayout) bindings[16]
            , (SwitchCompat) bindings[7]
            , (SwitchCompat) bindings[20]
            , (SwitchCompat) bindings[14]
            , (AppCompatEditText) bindings[11]
            , (AppCompatEditText) bindings[28]
            , (AppCompatEditText) bindings[24]
            , (LinearLayout) bindings[30]
            , (CustomSpinner) bindings[18]
            , (Toolbar) bindings[3]
            , (TextView) bindings[2]
            );
        // Clears the binding tags that mapBindings used to find these views.
        this.llParentSettingsVpn.setTag(null);
        ((LinearLayout) bindings[0]).setTag(null);
        this.tvTitleToolbar.setTag(null);
        setRootTag(root);
        synchronized(this) {
            // Starting with only the full rebind bit makes the first pass apply visibility before
            // setState runs; with mState null both views stay visible.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock keeps any change flagged during the update
        // pending for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0 is View.VISIBLE, kept when the state is null or vpnEnabled is true; all three bits
        // lead to this same update.
        int stateVpnEnabledViewVISIBLEViewGONE = 0;
        VpnSettingsState state = mState;
        long rebindFlags = dirtyFlags & 0x7L;

        // read state.vpnEnabled; only a known disabled state hides the views
        if (rebindFlags != 0 && state != null && !state.vpnEnabled) {
            // For example, flags 0x1 with vpnEnabled false give View.GONE for both views. A later
            // fieldId 3 change sets 0x2, and if vpnEnabled then reads true, both views become
            // visible again.
            stateVpnEnabledViewVISIBLEViewGONE = View.GONE;
        }
        if (rebindFlags != 0) {
            // Both views always receive the same value, so one cannot be shown while the other is
            // gone.
            this.llParentSettingsVpn.setVisibility(stateVpnEnabledViewVISIBLEViewGONE);
            this.tvTitleToolbar.setVisibility(stateVpnEnabledViewVISIBLEViewGONE);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags == 0) {
                return false;
            }
        }
        return true;
    }

    // Marks the dirty flag that belongs to the changed property of the state.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // fieldId 0 sets 0x1 and fieldId 3 sets 0x2, and either one refreshes both views.
        // Returning true lets ViewDataBinding schedule the rebind; any other id returns false.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        if (fieldId == 3) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setState(VpnSettingsState State) {
        // Registers the new state in slot 0 and drops callbacks from the previous one, so the new
        // state's property changes reach onFieldChange.
        updateRegistration(0, State);
        this.mState = State;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        // This only schedules executeBindings; the visibilities change when that pass runs.
        requestRebind();
    }
}
