/*
 * Resolves the sync dialog views by id into a 17-slot array and passes fifteen of them to the base
 * class. The class has no variables and binds no data. Its dirty flag has one bit, 0x1, which the
 * constructor and invalidateAll set and executeBindings clears. hasPendingBindings reports that
 * bit under the same object lock.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import su.quaretec.proxyutility.R;

public class FragmentDialogSubscriptionSyncBindingImpl extends FragmentDialogSubscriptionSyncBinding  {

    /**
     * Every child view here is found by id. Slot 0, the root RelativeLayout, is the only tagged
     * slot.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_flows, 1);
        sViewsWithIds.put(R.id.ll_browser_flow, 2);
        sViewsWithIds.put(R.id.tv_browser_code, 3);
        sViewsWithIds.put(R.id.tv_or, 4);
        sViewsWithIds.put(R.id.ll_qr_flow, 5);
        sViewsWithIds.put(R.id.tv_qr_description, 6);
        sViewsWithIds.put(R.id.space_qr_description, 7);
        sViewsWithIds.put(R.id.img_share_qr_content, 8);
        sViewsWithIds.put(R.id.ll_texts_with_buttons, 9);
        sViewsWithIds.put(R.id.tv_title, 10);
        sViewsWithIds.put(R.id.space_title_description, 11);
        sViewsWithIds.put(R.id.tv_description, 12);
        sViewsWithIds.put(R.id.btn_back_skip, 13);
        sViewsWithIds.put(R.id.space_back_web_input, 14);
        sViewsWithIds.put(R.id.btn_web_input, 15);
        sViewsWithIds.put(R.id.rl_loader, 16);
    }

    public FragmentDialogSubscriptionSyncBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 17 slots cover indices 0 to 16.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, null, sViewsWithIds));
    }
    private FragmentDialogSubscriptionSyncBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (AppCompatButton) bindings[13]
            , (AppCompatButton) bindings[15]
            , (AppCompatImageView) bindings[8]
            , (LinearLayout) bindings[2]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[9]
            , (RelativeLayout) bindings[16]
            , (Space) bindings[14]
            , (Space) bindings[7]
            , (Space) bindings[11]
            , (TextView) bindings[3]
            , (TextView) bindings[12]
            , (TextView) bindings[4]
            , (TextView) bindings[6]
            , (TextView) bindings[10]
            );
        ((RelativeLayout) bindings[0]).setTag(null);
        // Runs after the root's binding tag is cleared, so the root now carries this binding
        // instead.
        setRootTag(root);
        // Marks a first pass pending. That pass only clears the flag, since nothing is bound.
        synchronized(this) {
                mDirtyFlags = 0x1L;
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

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables, so every id is rejected without change.
        return false;
    }

    // Nothing is bound in this layout; only the dirty flags are cleared.
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
            return;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
