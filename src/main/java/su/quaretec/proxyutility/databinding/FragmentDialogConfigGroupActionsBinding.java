/*
 * Binds the config group actions dialog: the caller inflates the layout and passes its root to
 * bind, which casts it to LinearLayout. The private constructor then looks up the five action
 * TextViews by id under that root. getRoot returns the same LinearLayout as a View.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the config group actions dialog: five stacked actions, first (update) to fifth
 * (delete).
 */
public final class FragmentDialogConfigGroupActionsBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final TextView firstAction;

  public final TextView secondAction;

  public final TextView thirdAction;

  public final TextView fourthAction;

  public final TextView fifthAction;

  private FragmentDialogConfigGroupActionsBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // The lookups are independent, so their order has no effect; each field takes the id named
    // after the same ordinal.
    this.firstAction = RequiredViews.find(rootView, R.id.first_action);
    this.secondAction = RequiredViews.find(rootView, R.id.second_action);
    this.thirdAction = RequiredViews.find(rootView, R.id.third_action);
    this.fourthAction = RequiredViews.find(rootView, R.id.fourth_action);
    this.fifthAction = RequiredViews.find(rootView, R.id.fifth_action);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentDialogConfigGroupActionsBinding bind(View rootView) {
    return new FragmentDialogConfigGroupActionsBinding((LinearLayout) rootView);
  }
}
