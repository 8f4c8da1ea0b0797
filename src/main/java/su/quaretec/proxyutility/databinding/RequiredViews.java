package su.quaretec.proxyutility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBindings;

/**
 * Shared by the hand-written bindings: inflates their layouts and looks their views up by id.
 */
final class RequiredViews {
  private RequiredViews() {
  }

  /**
   * Inflates without attaching first, so the layout's own root params are kept, then attaches if
   * asked.
   */
  static View inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(layoutId, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return root;
  }

  /**
   * Finds the view below rootView; a layout without that id fails here with the id's name.
   */
  static <T extends View> T find(View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }
    return view;
  }
}
