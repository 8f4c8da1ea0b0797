package su.quaretec.proxyutility.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import su.quaretec.proxyutility.feature.stories.StoriesState;
import su.quaretec.proxyutility.feature.stories.StoryProgressView;

/**
 * Holds the stories dialog views. A subclass fills them and implements setState.
 */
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
    // Passes 0 observable local fields, unlike the settings bindings, which pass 1.
    super(component, view, 0);
    this.actionButton = actionButton;
    this.storiesPager = storiesPager;
    this.progressView = progressView;
    this.leftTapArea = leftTapArea;
    this.rightTapArea = rightTapArea;
  }

  public abstract void setState(StoriesState state);
}
