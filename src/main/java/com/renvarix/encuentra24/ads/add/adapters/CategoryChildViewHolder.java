package com.renvarix.encuentra24.ads.add.adapters;

import android.view.View;
import android.widget.TextView;

import com.a.a.a_2;
import com.renvarix.encuentra24.R;

public class CategoryChildViewHolder extends a_2 {
    public final TextView titleView;

    public CategoryChildViewHolder(View itemView, int type) {
        super(itemView);
        // Serves view types 2 and 3, so both child layouts must contain this title view.
        titleView = itemView.findViewById(R.id.tv_category_child_title);
    }

}
