/*
 * Holds the views for one row of an expandable category list. The viewType passed in decides
 * whether the icon and subtitle are looked up. A chevron shows the expansion state.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.renvarix.encuentra24.R;

public class CategoryViewHolder extends ParentViewHolder {

  /**
   * Stays null for rows whose viewType is not 0.
   */
  public ImageView icon;
  public final TextView title;
  public TextView subtitle;
  public final View separator;
  private final ImageView chevron;

  public CategoryViewHolder(final View itemView, int viewType) {
    super(itemView);

    // Only the root category rows have an icon and a subtitle
    if (viewType == 0) {
      icon = itemView.findViewById(R.id.iv_category_icon);
      subtitle = itemView.findViewById(R.id.tv_category_subtitle);
    }
    separator = itemView.findViewById(R.id.separator);
    chevron = itemView.findViewById(R.id.iv_chevron_right);
    title = itemView.findViewById(R.id.tv_category_title);
  }

  /**
   * Returning false stops a tap on the row from toggling expansion, so other code must expand or
   * collapse it.
   */
  @Override public boolean shouldItemViewClickToggleExpansion() {
    return false;
  }

  /**
   * The chevron points down when expanded and right when collapsed.
   */
  @Override public void setExpanded(boolean expanded) {
    if (expanded) {
      chevron.setImageResource(R.drawable.chevron_down);
    } else {
      chevron.setImageResource(R.drawable.chevron_right);
    }
  }
}
