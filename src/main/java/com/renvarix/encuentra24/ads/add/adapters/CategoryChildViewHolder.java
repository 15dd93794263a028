/*
 * Holds the title TextView of one child category row. The type argument is accepted but not kept,
 * so both child layouts bind the same way.
 */
package com.renvarix.encuentra24.ads.add.adapters;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.renvarix.encuentra24.R;

public class CategoryChildViewHolder extends ChildViewHolder {
    public final TextView titleView;

    public CategoryChildViewHolder(View itemView, int type) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_category_child_title);
    }

}
