/*
 * Declares the data-binding contract for the stories dialog: the action button, the ViewPager2 of
 * stories, the StoryProgressView, two tap areas, and a StoriesState slot. inflate builds
 * fragment_dialog_stories with no parent and returns a FragmentDialogStoriesBindingImpl made from
 * it with a null binding component. getState returns mState, which stays null until something
 * assigns it.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.feature.stories.StoriesState;
import su.quaretec.proxyutility.feature.stories.StoryProgressView;

public abstract class FragmentDialogStoriesBinding extends ViewDataBinding {
  public static final int DEFAULT_VALUE = 0;

  public StoriesState mState;

  public final AppCompatButton actionButton;

  public final ViewPager2 storiesPager;

  public final StoryProgressView progressView;

  public final View leftTapArea;

  public final View rightTapArea;

  public FragmentDialogStoriesBinding(DataBindingComponent component, View view,
      AppCompatButton actionButton, ViewPager2 storiesPager,
      StoryProgressView progressView, View leftTapArea, View rightTapArea) {
    // The 0 tells ViewDataBinding that this binding registers no observable local fields.
    super(component, view, 0);
    this.actionButton = actionButton;
    this.storiesPager = storiesPager;
    this.progressView = progressView;
    this.leftTapArea = leftTapArea;
    this.rightTapArea = rightTapArea;
  }

  public abstract void setState(StoriesState state);

  public StoriesState getState() {
    return mState;
  }

  public static FragmentDialogStoriesBinding inflate(LayoutInflater inflater) {
    return new FragmentDialogStoriesBindingImpl(null, inflater.inflate(R.layout.fragment_dialog_stories, null, false));
  }
}
