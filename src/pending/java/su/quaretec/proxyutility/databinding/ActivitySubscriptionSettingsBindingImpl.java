/*
 * Maps the inflated hierarchy into views and keeps four of them (three switches and the sort
 * spinner) in step with the SubscriptionSettingsState. setState marks bit 0x1. When the registered
 * state reports a property change, onFieldChange marks one narrower bit. executeBindings then
 * takes and clears the flags under the lock and refreshes only the views whose mask meets them.
 * Every other view in the layout is only looked up and handed to the base class.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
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

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType;
import su.quaretec.proxyutility.feature.subscription_settings.SubscriptionSettingsState;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

public class ActivitySubscriptionSettingsBindingImpl extends ActivitySubscriptionSettingsBinding {

    /**
     * Maps each view id to its slot in the array that mapBindings fills. Slots 0 to 4 have no
     * entry because those views are found by their binding tags. The size 43 passed below is one
     * past the highest slot, 42.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /*
     * Dirty flags: 0x1 state, 0x2 / 0x4 / 0x8 / 0x10 observed state properties,
     * 0x20 full rebind.
     */
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.scroll_subscription_settings, 6);
        sViewsWithIds.put(R.id.ll_main, 7);
        sViewsWithIds.put(R.id.title_subscription, 8);
        sViewsWithIds.put(R.id.cl_auto_update_subs_enabled, 9);
        sViewsWithIds.put(R.id.csc_auto_update_subs_enabled, 10);
        sViewsWithIds.put(R.id.divider_auto_update_subs_enabled, 11);
        sViewsWithIds.put(R.id.cl_auto_update_interval, 12);
        sViewsWithIds.put(R.id.tv_auto_update_interval, 13);
        sViewsWithIds.put(R.id.et_auto_update_interval, 14);
        sViewsWithIds.put(R.id.divider_auto_update_interval, 15);
        sViewsWithIds.put(R.id.cl_auto_update_initial_delay, 16);
        sViewsWithIds.put(R.id.tv_auto_update_initial_delay, 17);
        sViewsWithIds.put(R.id.et_auto_update_initial_delay, 18);
        sViewsWithIds.put(R.id.divider_auto_update_initial_delay, 19);
        sViewsWithIds.put(R.id.cl_auto_update_show_notifications, 20);
        sViewsWithIds.put(R.id.csc_auto_update_show_notifications, 21);
        sViewsWithIds.put(R.id.tv_auto_update_description, 22);
        sViewsWithIds.put(R.id.cl_update_on_open_enabled, 23);
        sViewsWithIds.put(R.id.csc_update_on_open_enabled, 24);
        sViewsWithIds.put(R.id.cl_ping_on_open, 25);
        sViewsWithIds.put(R.id.cl_connect_on_open, 26);
        sViewsWithIds.put(R.id.cl_connect_to, 27);
        sViewsWithIds.put(R.id.textView2, 28);
        sViewsWithIds.put(R.id.cl_reject_duplicates, 29);
        sViewsWithIds.put(R.id.tv_update_on_open_description, 30);
        sViewsWithIds.put(R.id.cl_send_hwid, 31);
        sViewsWithIds.put(R.id.title_sending_data, 32);
        sViewsWithIds.put(R.id.cl_send_hwid_enabled, 33);
        sViewsWithIds.put(R.id.csc_send_hwid_enabled, 34);
        sViewsWithIds.put(R.id.tv_send_hw_description, 35);
        sViewsWithIds.put(R.id.cl_user_agent, 36);
        sViewsWithIds.put(R.id.title_user_agent, 37);
        sViewsWithIds.put(R.id.fl_user_agent, 38);
        sViewsWithIds.put(R.id.et_user_agent, 39);
        sViewsWithIds.put(R.id.cl_sort_server, 40);
        sViewsWithIds.put(R.id.title_sort_server, 41);
        sViewsWithIds.put(R.id.rv_sort_server, 42);
    }

    public ActivitySubscriptionSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 43, null, sViewsWithIds));
    }

    private ActivitySubscriptionSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each index must match that view's slot, and the order must follow the base constructor.
        // For example, slot 16 is cl_auto_update_initial_delay, passed first as
        // clAutoUpdateInitialDelay.
        super(bindingComponent, root
            , (ConstraintLayout) bindings[16]
            , (ConstraintLayout) bindings[12]
            , (ConstraintLayout) bindings[20]
            , (ConstraintLayout) bindings[9]
            , (ConstraintLayout) bindings[26]
            , (ConstraintLayout) bindings[27]
            , (ConstraintLayout) bindings[25]
            , (ConstraintLayout) bindings[29]
            , (LinearLayout) bindings[33]
            , (ConstraintLayout) bindings[23]
            , (SwitchCompat) bindings[21]
            , (SwitchCompat) bindings[10]
            , (SwitchCompat) bindings[2]
            , (SwitchCompat) bindings[1]
            , (SwitchCompat) bindings[4]
            , (SwitchCompat) bindings[34]
            , (SwitchCompat) bindings[24]
            , (AppCompatEditText) bindings[18]
            , (AppCompatEditText) bindings[14]
            , (AppCompatEditText) bindings[39]
            , (FrameLayout) bindings[38]
            , (RecyclerView) bindings[42]
            , (CustomSpinner) bindings[3]
            , (Toolbar) bindings[5]
            );
        // Clears the binding tags on the root and on the four expression-bound views; mapBindings
        // needed them only to find these views.
        this.cscPingOnOpen.setTag(null);
        this.cscConnectOnOpen.setTag(null);
        this.cscRejectDuplicates.setTag(null);
        ((LinearLayout) bindings[0]).setTag(null);
        this.spinnerSortServer.setTag(null);
        // Stores this binding on the root view so it can be retrieved from that view later.
        setRootTag(root);
        // Start with only the full rebind bit. Every mask in executeBindings() includes 0x20, so the
        // first pass sets all four views.
        synchronized(this) {
            mDirtyFlags = 0x20L;
        }
        // Schedules the first pass even if setState is never called; with mState null the switches
        // start unchecked and the spinner at position 0.
        requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags in one locked step means a change flagged while the views
        // update stays set for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stand in whenever the state or its enum is null.
        int autoConnectTypeEnumOrdinalStateGetOrdinal = 0;
        boolean stateRejectDuplicates = false;
        SubscriptionAutoConnectType autoConnectTypeEnum = null;
        boolean stateAutoUpdateEnabled = false;
        boolean statePingOnOpenEnabled = false;
        SubscriptionSettingsState state = mState;

        // 0x3f is the union of all six bits, so any pending flag allows the reads below.
        if ((dirtyFlags & 0x3fL) != 0) {
            // 0x29 is 0x20, 0x8 and 0x1: full rebind, new state, or the bit set for fieldId 5.
            if ((dirtyFlags & 0x29L) != 0) {
                if (state != null) {
                    // read state.autoConnectType
                    autoConnectTypeEnum = state.autoConnectType;
                }
                if (autoConnectTypeEnum != null) {
                    // read state.autoConnectType.ordinal()
                    autoConnectTypeEnumOrdinalStateGetOrdinal = autoConnectTypeEnum.ordinal();
                }
            }
            // 0x23 covers full rebind, new state and fieldId 6; the value read here drives
            // cscConnectOnOpen below.
            if ((dirtyFlags & 0x23L) != 0) {
                if (state != null) {
                    // read state.autoUpdateEnabled
                    stateAutoUpdateEnabled = state.autoUpdateEnabled;
                }
            }
            // 0x31 covers full rebind, new state and fieldId 7.
            if ((dirtyFlags & 0x31L) != 0) {
                if (state != null) {
                    // read state.rejectDuplicates
                    stateRejectDuplicates = state.rejectDuplicates;
                }
            }
            // 0x25 covers full rebind, new state and fieldId 4. For example, if only fieldId 4
            // changed, the flags are 0x4 and this read and the cscPingOnOpen update run. Masking
            // 0x4 with 0x29, 0x23 and 0x31 gives 0, so the other three views keep their values.
            if ((dirtyFlags & 0x25L) != 0) {
                if (state != null) {
                    // read state.pingOnOpenEnabled
                    statePingOnOpenEnabled = state.pingOnOpenEnabled;
                }
            }
        }
        if ((dirtyFlags & 0x25L) != 0) {
            // Comparing first means a rebind that follows the user's own toggle does not write the
            // same value back.
            if (this.cscPingOnOpen.isChecked() != statePingOnOpenEnabled) {
                this.cscPingOnOpen.setChecked(statePingOnOpenEnabled);
            }
        }
        if ((dirtyFlags & 0x23L) != 0) {
            if (this.cscConnectOnOpen.isChecked() != stateAutoUpdateEnabled) {
                this.cscConnectOnOpen.setChecked(stateAutoUpdateEnabled);
            }
        }
        if ((dirtyFlags & 0x31L) != 0) {
            if (this.cscRejectDuplicates.isChecked() != stateRejectDuplicates) {
                this.cscRejectDuplicates.setChecked(stateRejectDuplicates);
            }
        }
        if ((dirtyFlags & 0x29L) != 0) {
            // The position is the enum's ordinal, so spinner item i stands for the constant
            // declared i-th; ordinal 2 selects the third item.
            if (this.spinnerSortServer.getSelectedItemPosition() != autoConnectTypeEnumOrdinalStateGetOrdinal) {
                this.spinnerSortServer.setSelection(autoConnectTypeEnumOrdinalStateGetOrdinal);
            }
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, for example 0x20 from construction until the first
            // executeBindings clears it.
            if (mDirtyFlags == 0) {
                return false;
            }
        }
        return true;
    }

    // Marks the dirty flag that belongs to the changed property of the state.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each recognised fieldId sets one bit, and returning true lets ViewDataBinding schedule a
        // rebind. Any other id returns false and leaves the views untouched. fieldId 0 sets 0x1,
        // which every view mask includes, so it refreshes all four views.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        if (fieldId == 6) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        if (fieldId == 4) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
                return true;
            }
        }
        if (fieldId == 5) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
                return true;
            }
        }
        if (fieldId == 7) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x1 is in every mask in executeBindings(), so all four views refresh from the new state,
     * even when it is null.
     */
    @Override
    public final void setState(SubscriptionSettingsState State) {
        // Slot 0 is the one observable slot the base constructor reserves; registering here moves
        // change callbacks from the previous state to this one.
        updateRegistration(0, State);
        this.mState = State;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        // This only schedules executeBindings; the views change when that pass runs, not during
        // this call.
        requestRebind();
    }
}
