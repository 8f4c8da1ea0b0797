/*
 * Gives typed access to the send-to-TV dialog's views, whose root must be a FrameLayout. bind
 * casts the root, and the private constructor looks up each child by id through
 * RequiredViews.find. A layout lacking any of the four ids therefore fails at bind time, with that
 * id's resource name in the exception.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import su.quaretec.proxyutility.R;

/**
 * View binding for the send-to-TV dialog: the list of groups to check, Send and Cancel.
 */
public final class FragmentDialogSubscriptionSendToTvBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final LinearLayout rootLayout;

  public final RecyclerView rvConfigGroups;

  public final Button btnSend;

  public final Button btnCancel;

  private FragmentDialogSubscriptionSendToTvBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.rootLayout = RequiredViews.find(rootView, R.id.root_layout);
    this.rvConfigGroups = RequiredViews.find(rootView, R.id.rv_config_groups);
    this.btnSend = RequiredViews.find(rootView, R.id.btn_send);
    this.btnCancel = RequiredViews.find(rootView, R.id.btn_cancel);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static FragmentDialogSubscriptionSendToTvBinding bind(View rootView) {
    // A root that is not a FrameLayout fails here with a ClassCastException.
    return new FragmentDialogSubscriptionSendToTvBinding((FrameLayout) rootView);
  }
}
