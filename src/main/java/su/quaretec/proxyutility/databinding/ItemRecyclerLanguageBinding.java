/*
 * Gives typed access to one language row's four child views under a LinearLayout root. inflate
 * builds the row through RequiredViews.inflate and passes its root to bind, which casts it. The
 * private constructor then finds each view by id, failing with the id's name if one is absent.
 */
package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import su.quaretec.proxyutility.R;

/**
 * View binding for one language row (item_recycler_language).
 */
public final class ItemRecyclerLanguageBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ConstraintLayout container;

  public final TextView languageName;

  public final ImageView languageActivated;

  /**
   * A plain View, so any view class with this id passes the lookup.
   */
  public final View divider;

  private ItemRecyclerLanguageBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.container = RequiredViews.find(rootView, R.id.container);
    this.languageName = RequiredViews.find(rootView, R.id.language_name);
    this.languageActivated = RequiredViews.find(rootView, R.id.language_activated);
    this.divider = RequiredViews.find(rootView, R.id.divider);
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

  /**
   * With attachToParent true, parent must not be null, since the row is added to it after
   * inflating.
   */
  public static ItemRecyclerLanguageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return bind(RequiredViews.inflate(inflater, R.layout.item_recycler_language, parent, attachToParent));
  }

  public static ItemRecyclerLanguageBinding bind(View rootView) {
    return new ItemRecyclerLanguageBinding((LinearLayout) rootView);
  }
}
