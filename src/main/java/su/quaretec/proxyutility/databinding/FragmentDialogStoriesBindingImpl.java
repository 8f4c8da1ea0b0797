/*
 * Binds the stories dialog layout to a StoriesState, and only actionButton is driven by that
 * state. The constructor resolves seven view slots, passes five of them to the base class and
 * schedules a first pass. setState stores the state, sets bit 0x1 of mDirtyFlags and requests a
 * rebind, while invalidateAll sets bit 0x2. executeBindings takes and clears the flags under the
 * object lock, then copies the state's close visibility and enabled flag onto the button.
 */
package su.quaretec.proxyutility.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.feature.stories.StoriesState;
import su.quaretec.proxyutility.feature.stories.StoryProgressView;

public class FragmentDialogStoriesBindingImpl extends FragmentDialogStoriesBinding  {

    /**
     * Maps layout ids to slots of the array that mapBindings fills. Slot 0 holds the root and slot
     * 1 holds actionButton, which has no id entry here because it is found by its binding tag.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.story_pager, 2);
        sViewsWithIds.put(R.id.story_progress_view, 3);
        sViewsWithIds.put(R.id.touch_zone_back, 4);
        sViewsWithIds.put(R.id.touch_zone_ignore, 5);
        sViewsWithIds.put(R.id.touch_zone_forward, 6);
    }

    public FragmentDialogStoriesBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven is the array size: slots 0 to 6, up to the highest index in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private FragmentDialogStoriesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (AppCompatButton) bindings[1]
            , (ViewPager2) bindings[2]
            , (StoryProgressView) bindings[3]
            , (View) bindings[4]
            , (View) bindings[6]
            );
        // Clears the binding tags used to locate the button and the root, before setRootTag marks
        // the root with this binding.
        this.actionButton.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // Setting the 0x2 bit lets the first pass get through the 0x3 mask before setState is ever
        // called. With a null state, the button ends up disabled and VISIBLE (0).
        synchronized(this) {
                mDirtyFlags = 0x2L;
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

    /**
     * setState never registers the state for observation, so a change inside a StoriesState
     * rebinds nothing until setState is called again.
     */
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // The value passed with id 11 must be a StoriesState, or the cast throws
        // ClassCastException.
        if (variableId != 11) return false;
        setState((StoriesState) variable);
        return true;
    }

    @Override
    public final void setState(StoriesState State) {
        this.mState = State;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step, so a bit set by another thread mid-bind
        // is kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        StoriesState state = this.mState;
        int stateCloseVisibility = 0;
        boolean stateIsCloseEnabled = false;

        if ((dirtyFlags & 0x3L) != 0) {
                if (state != null) {
                    // read state.closeVisibility
                    stateCloseVisibility = state.getCloseVisibility();
                    // read state.isCloseEnabled
                    stateIsCloseEnabled = state.isCloseEnabled();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.actionButton.setEnabled(stateIsCloseEnabled);
            this.actionButton.setVisibility(stateCloseVisibility);
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): state
        flag 1 (0x2L): null
    flag mapping end*/
}
