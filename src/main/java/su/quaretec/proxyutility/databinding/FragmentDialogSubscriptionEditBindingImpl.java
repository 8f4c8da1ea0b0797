/*
 * Keeps the save button of the subscription edit dialog enabled only while a non-null
 * SubscriptionEditState has a non-empty url. setState registers the state for change callbacks,
 * stores it and sets flag 0x1. onFieldChange sets 0x1 or 0x2 when the observed state reports a
 * change, and invalidateAll sets 0x4. executeBindings consumes all flags under the object lock and
 * recomputes the button whenever any of the three bits is set.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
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

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.feature.subscription_edit.SubscriptionEditState;

public class FragmentDialogSubscriptionEditBindingImpl extends FragmentDialogSubscriptionEditBinding  {

    /**
     * Slots 2 to 25. Slot 0 is the root and slot 1 is btnSave, which is found by its binding tag
     * rather than by an id.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fragment_main, 2);
        sViewsWithIds.put(R.id.cl_main_title, 3);
        sViewsWithIds.put(R.id.tv_main_title, 4);
        sViewsWithIds.put(R.id.dialog_state_close, 5);
        sViewsWithIds.put(R.id.cl_options, 6);
        sViewsWithIds.put(R.id.title_options, 7);
        sViewsWithIds.put(R.id.cl_hide_server_settings, 8);
        sViewsWithIds.put(R.id.csc_hide_server_settings_enabled, 9);
        sViewsWithIds.put(R.id.divider_hide_server_settings, 10);
        sViewsWithIds.put(R.id.cl_encrypted_subscription, 11);
        sViewsWithIds.put(R.id.csc_encrypted_subscription_enabled, 12);
        sViewsWithIds.put(R.id.divider_encrypted_subscription, 13);
        sViewsWithIds.put(R.id.cl_allow_insecure, 14);
        sViewsWithIds.put(R.id.csc_allow_insecure_enabled, 15);
        sViewsWithIds.put(R.id.divider_allow_insecure, 16);
        sViewsWithIds.put(R.id.cl_title_and_url, 17);
        sViewsWithIds.put(R.id.title_and_url, 18);
        sViewsWithIds.put(R.id.cl_title, 19);
        sViewsWithIds.put(R.id.et_title, 20);
        sViewsWithIds.put(R.id.divider_title, 21);
        sViewsWithIds.put(R.id.tv_symbols_indicator, 22);
        sViewsWithIds.put(R.id.cl_url, 23);
        sViewsWithIds.put(R.id.et_url, 24);
        sViewsWithIds.put(R.id.divider_url, 25);
    }

    public FragmentDialogSubscriptionEditBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 26 slots cover indices 0 to 25.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, null, sViewsWithIds));
    }
    private FragmentDialogSubscriptionEditBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each slot must match sViewsWithIds; for example clAllowInsecure is slot 14,
        // cl_allow_insecure, and urlEdit is slot 24, et_url.
        super(bindingComponent, root
            , (AppCompatButton) bindings[1]
            , (ConstraintLayout) bindings[14]
            , (ConstraintLayout) bindings[11]
            , (ConstraintLayout) bindings[8]
            , (ConstraintLayout) bindings[19]
            , (ConstraintLayout) bindings[23]
            , (SwitchCompat) bindings[15]
            , (SwitchCompat) bindings[12]
            , (SwitchCompat) bindings[9]
            , (AppCompatImageView) bindings[5]
            , (View) bindings[25]
            , (AppCompatEditText) bindings[20]
            , (AppCompatEditText) bindings[24]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[4]
            , (AppCompatTextView) bindings[22]
            );
        // Clears the binding tags that located the button and the root, before setRootTag marks
        // the root.
        this.btnSave.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // The 0x4 bit falls inside the 0x7 mask, so the first pass runs and leaves btnSave
        // disabled until a state with a url arrives.
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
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

    // Marks the bindings dirty when the whole state (0) or its url (9) changes.
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is not checked, because slot 0 is the only registration this binding makes.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        if (fieldId == 9) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        // Any other field id reports no change and schedules no rebind.
        return false;
    }

    @Override
    public final void setState(SubscriptionEditState State) {
        // Must come before the field write: it swaps the observed object at slot 0, so later
        // changes inside the new state reach onFieldChange.
        updateRegistration(0, State);
        this.state = State;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // The value passed with id 11 must be a SubscriptionEditState, or the cast throws
        // ClassCastException.
        if (variableId != 11) return false;
        setState((SubscriptionEditState) variable);
        return true;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the flags in one locked step keeps any bit set during the bind for
        // the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Stays false for a null state or an empty url. For example, url "" gives length 0 and a
        // disabled button, while "a" gives length 1 and an enabled one.
        boolean buttonEnabled = false;
        SubscriptionEditState state = this.state;

        if ((dirtyFlags & 0x7L) != 0) {
                // read (state.url.length()) > (0)
                if (state != null && state.getUrl().length() > 0) {
                    buttonEnabled = true;
                }
        }
        // Every flag bit lies in 0x7, so any dirty pass rewrites the enabled state.
        if ((dirtyFlags & 0x7L) != 0) {
            this.btnSave.setEnabled(buttonEnabled);
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): state
        flag 1 (0x2L): state.url
        flag 2 (0x4L): null
    flag mapping end*/
}
