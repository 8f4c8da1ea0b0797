/*
 * Completes FragmentStoryPageBinding for a layout with no variables and nothing to bind. The
 * public constructor receives views that inflate has already resolved by slot, using
 * sViewsWithIds. mDirtyFlags starts at zero and is only cleared here. invalidateAll requests a
 * rebind without setting a bit, so hasPendingBindings reports false unless some other code sets
 * the field.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import su.quaretec.proxyutility.R;

public class FragmentStoryPageBindingImpl extends FragmentStoryPageBinding  {

    /**
     * Read by FragmentStoryPageBinding.inflate when it calls mapBindings.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.story_image, 1);
        sViewsWithIds.put(R.id.view, 2);
        sViewsWithIds.put(R.id.ll_content, 3);
        sViewsWithIds.put(R.id.tv_story_title, 4);
        sViewsWithIds.put(R.id.scroll_body, 5);
        sViewsWithIds.put(R.id.tv_story_body, 6);
    }

    // Nothing is bound in this layout; only the dirty flags are cleared.
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
            return;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        // Returns true only while some bit of mDirtyFlags is set, checked under the object lock.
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
        // Schedules a pass without touching mDirtyFlags.
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables, so every id is rejected.
        return false;
    }

    /**
     * Unlike the sibling bindings, this constructor does not clear tags, set the root tag or
     * request a first pass.
     */
    public FragmentStoryPageBindingImpl(DataBindingComponent bindingComponent, View root, LinearLayout contentLayout,
            AppCompatImageView storyImage, RelativeLayout bodyContainer, TextSwitcher titleSwitcher,
            TextSwitcher bodySwitcher) {
        super(bindingComponent, root, contentLayout, storyImage, bodyContainer, titleSwitcher, bodySwitcher);
    }
    // dirty flag
    public long mDirtyFlags;
}
