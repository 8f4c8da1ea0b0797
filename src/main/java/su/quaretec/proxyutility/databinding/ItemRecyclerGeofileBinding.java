package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for one geofile row; getRoot returns the LinearLayout given to the constructor.
 */
public final class ItemRecyclerGeofileBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final View divider;

  public final TextView nameText;

  public ItemRecyclerGeofileBinding(LinearLayout rootView, View divider,
      TextView nameText) {
    this.rootView = rootView;
    this.divider = divider;
    this.nameText = nameText;
  }

  @Override
  public final View getRoot() {
    return rootView;
  }

}
