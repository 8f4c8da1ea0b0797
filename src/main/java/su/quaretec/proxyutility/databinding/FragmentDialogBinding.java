/*
 * Wraps a CardView root and resolves its title text view and its FrameLayout container by id in
 * the private constructor. Both children are fixed at construction. bind performs no inflation, so
 * callers pass a card they have already inflated; a root of any other type fails the cast.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the card that hosts a dialog's content (fragment_dialog); the root is the card.
 */
public final class FragmentDialogBinding implements ViewBinding {
  public final CardView rootView;

  public final TextView dialogTitle;

  public final FrameLayout dialogContainer;

  private FragmentDialogBinding(CardView rootView) {
    this.rootView = rootView;
    this.dialogTitle = RequiredViews.find(rootView, R.id.dialog_title);
    this.dialogContainer = RequiredViews.find(rootView, R.id.dialog_container);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentDialogBinding bind(View rootView) {
    return new FragmentDialogBinding((CardView) rootView);
  }
}
