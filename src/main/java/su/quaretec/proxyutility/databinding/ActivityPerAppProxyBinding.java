/*
 * Binds the per-app proxy screen: inflate builds activity_per_app_proxy without a parent, bind
 * casts the root to LinearLayout, and the private constructor looks up the toolbar, mode spinner,
 * search field and app list by id under that root. getRoot returns that same LinearLayout.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;
import su.quaretec.proxyutility.ui.widget.CustomSpinner;

/**
 * View binding for the per-app proxy screen (activity_per_app_proxy).
 */
public final class ActivityPerAppProxyBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Toolbar toolbar;

  public final CustomSpinner spinnerMode;

  public final EditText etSearch;

  public final RecyclerView rvApps;

  private ActivityPerAppProxyBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.toolbar = RequiredViews.find(rootView, R.id.toolbar);
    this.spinnerMode = RequiredViews.find(rootView, R.id.spinner_mode);
    this.etSearch = RequiredViews.find(rootView, R.id.et_search);
    this.rvApps = RequiredViews.find(rootView, R.id.rv_apps);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  public static ActivityPerAppProxyBinding inflate(LayoutInflater inflater) {
    // Nothing is attached here; with no parent the layout params on the XML root are dropped, and
    // the caller places the root.
    return bind(inflater.inflate(R.layout.activity_per_app_proxy, null, false));
  }

  public static ActivityPerAppProxyBinding bind(View rootView) {
    // A root of any other type throws ClassCastException.
    return new ActivityPerAppProxyBinding((LinearLayout) rootView);
  }
}
