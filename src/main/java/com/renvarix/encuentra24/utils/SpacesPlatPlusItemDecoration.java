/*
 * Puts a left gap of space before every item except the first, for a horizontally laid-out list;
 * an item whose getChildAdapterPosition is NO_POSITION (-1) also gets the gap.
 */
package com.renvarix.encuentra24.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class SpacesPlatPlusItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesPlatPlusItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0){
            outRect.left = 0;
        }
        else{
            outRect.left = space;
        }

        outRect.right = 0;
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
