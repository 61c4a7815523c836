/*
 * Fills a GlobalMenuAdapter.MenuItemViewHolder's icon and label fields with the matching views
 * found by id in the source view, failing if either is missing or of the wrong type. unbind nulls
 * those fields and the target reference so the holder no longer keeps the views.
 */
package me.torvilix.epos.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.torvilix.epos.R;

  public class GlobalMenuAdapter$MenuItemViewHolder_ViewBinding implements Unbinder {
  private GlobalMenuAdapter.MenuItemViewHolder target;

  public GlobalMenuAdapter$MenuItemViewHolder_ViewBinding(GlobalMenuAdapter.MenuItemViewHolder target, View source) {
    this.target = target;

    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
    target.tvLabel = Utils.findRequiredViewAsType(source, R.id.tvLabel, "field 'tvLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    GlobalMenuAdapter.MenuItemViewHolder target = this.target;
    // A second unbind call throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon = null;
    target.tvLabel = null;
  }
}
