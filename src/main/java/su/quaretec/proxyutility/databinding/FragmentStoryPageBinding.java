/*
 * Declares the five story page views and provides inflate, which builds a
 * FragmentStoryPageBindingImpl from a freshly inflated fragment_story_page layout. The views are
 * located by id through the Impl's sViewsWithIds table, and then cast into the order the
 * constructor expects. super(..., 0) reserves no observable slots, so nothing in a page is watched
 * for changes.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import su.quaretec.proxyutility.R;

public abstract class FragmentStoryPageBinding extends ViewDataBinding {

    public static final int NO_FLAGS = 0;
  // views
  public final LinearLayout contentLayout;
  public final AppCompatImageView storyImage;
  public final RelativeLayout bodyContainer;
  public final TextSwitcher titleSwitcher;
  public final TextSwitcher bodySwitcher;

    /**
     * Stores each view unchanged. The order is contentLayout, storyImage, bodyContainer,
     * titleSwitcher, then bodySwitcher.
     */
    public FragmentStoryPageBinding(DataBindingComponent bindingComponent, View source
        , LinearLayout contentLayout
        , AppCompatImageView storyImage
        , RelativeLayout bodyContainer
        , TextSwitcher titleSwitcher
        , TextSwitcher bodySwitcher
    ) {
        super(bindingComponent, source, 0);
            this.contentLayout = contentLayout;
            this.storyImage = storyImage;
            this.bodyContainer = bodyContainer;
            this.titleSwitcher = titleSwitcher;
            this.bodySwitcher = bodySwitcher;
    }

    public static FragmentStoryPageBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must add the root to a hierarchy
        // itself.
        View root = inflater.inflate(R.layout.fragment_story_page, null, false);
        // Seven slots match indices 0 to 6 in the Impl's table.
        Object[] views = mapBindings(null, root, 7, null, FragmentStoryPageBindingImpl.sViewsWithIds);
        // Slot mapping: ll_content (3) is contentLayout, story_image (1) is storyImage,
        // scroll_body (5) is bodyContainer, tv_story_title (4) is titleSwitcher and tv_story_body
        // (6) is bodySwitcher.
        return new FragmentStoryPageBindingImpl(null, root, (LinearLayout) views[3], (AppCompatImageView) views[1],
                (RelativeLayout) views[5], (TextSwitcher) views[4], (TextSwitcher) views[6]);
    }
}
